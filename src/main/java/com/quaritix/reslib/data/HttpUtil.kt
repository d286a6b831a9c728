package com.quaritix.reslib.data

import android.os.Looper
import android.os.MessageQueue
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestHandle
import com.loopj.android.http.RequestParams

/**
 * One shared client for every request; the handler answers on the thread that created it.
 */
object HttpUtil {

    private val client = AsyncHttpClient()

    fun get(url: String, params: RequestParams?, handler: AsyncHttpResponseHandler) {
        keep(client.get(url, params, handler), handler)
    }

    fun post(url: String, params: RequestParams?, handler: AsyncHttpResponseHandler) {
        keep(client.post(url, params, handler), handler)
    }

    // loopj 1.4.4 hands the answer to a Handler that holds the response handler only weakly, so it could be
    // collected before the answer runs: an idle handler of this looper keeps it until the request is done and
    // the looper, idle again, has run the answer
    private fun keep(request: RequestHandle, handler: AsyncHttpResponseHandler) {
        Looper.myLooper() ?: return
        Looper.myQueue().addIdleHandler(object : MessageQueue.IdleHandler {
            val mHandler = handler

            override fun queueIdle() = !request.isFinished
        })
    }
}
