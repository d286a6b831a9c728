package com.quaritix.reslib.data

import android.os.Handler
import android.os.Looper
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestHandle
import com.loopj.android.http.RequestParams
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One shared client for every request; the handler answers on the thread that created it.
 * loopj 1.4.4 holds a handler only weakly once its request has run, so a garbage collection before the
 * answer is taken drops it: each handler is held here until the answers its request posted are handled.
 */
object HttpUtil {

    private val mPending = HashMap<RequestHandle, AsyncHttpResponseHandler>()
    private val mMainHandler = Handler(Looper.getMainLooper())

    private val client = AsyncHttpClient().apply {
        setThreadPool(object : ThreadPoolExecutor(10, 10, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) {
            override fun afterExecute(r: Runnable?, t: Throwable?) {
                // posted after this request's answers, so it runs once they are handled
                val done = synchronized(mPending) { mPending.keys.filter { it.isFinished } }
                mMainHandler.post { synchronized(mPending) { done.forEach { mPending.remove(it) } } }
            }
        })
    }

    fun get(url: String, params: RequestParams?, handler: AsyncHttpResponseHandler) {
        synchronized(mPending) { mPending[client.get(url, params, handler)] = handler }
    }

    fun post(url: String, params: RequestParams?, handler: AsyncHttpResponseHandler) {
        synchronized(mPending) { mPending[client.post(url, params, handler)] = handler }
    }
}
