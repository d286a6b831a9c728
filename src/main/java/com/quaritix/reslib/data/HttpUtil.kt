package com.quaritix.reslib.data

import android.os.Looper
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestHandle
import com.loopj.android.http.RequestParams

/**
 * One shared client for every request; the handler answers on the thread that created it.
 */
object HttpUtil {

    private val client = AsyncHttpClient()
    // loopj 1.4.4 posts the answer to a Handler that holds the response handler only weakly: keep each
    // handler until its request is done and the looper has run the answer (it is idle again)
    private val mPending = HashMap<RequestHandle, AsyncHttpResponseHandler>()

    fun get(url: String, params: RequestParams?, handler: AsyncHttpResponseHandler) {
        keep(client.get(url, params, handler), handler)
    }

    fun post(url: String, params: RequestParams?, handler: AsyncHttpResponseHandler) {
        keep(client.post(url, params, handler), handler)
    }

    private fun keep(request: RequestHandle, handler: AsyncHttpResponseHandler) {
        Looper.myLooper() ?: return
        if (mPending.isEmpty()) Looper.myQueue().addIdleHandler {
            mPending.keys.removeAll { it.isFinished }
            mPending.isNotEmpty()
        }
        mPending[request] = handler
    }
}
