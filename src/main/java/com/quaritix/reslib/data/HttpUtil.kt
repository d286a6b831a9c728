package com.quaritix.reslib.data

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

/**
 * One shared client for every request; the handler answers on the thread that created it.
 */
object HttpUtil {

    private val client = AsyncHttpClient()

    fun get(url: String, params: RequestParams?, handler: AsyncHttpResponseHandler) {
        client.get(url, params, handler)
    }

    fun post(url: String, params: RequestParams?, handler: AsyncHttpResponseHandler) {
        client.post(url, params, handler)
    }
}
