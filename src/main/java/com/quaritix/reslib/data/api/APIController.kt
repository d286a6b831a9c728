/*
 * Sends HTTP requests for an IResponseAPI host and routes each response to the host's callbacks.
 * Each function turns its vararg pairs into RequestParams and issues a GET or POST through
 * HttpUtil, usually to REQUEST_HOST plus a path. A non-empty body is logged and handed to
 * cacheAPI. The checked variants then read the common envelope's code: 401 reports a failure and
 * then calls onTokenLose, 500 goes to on500Error, any other non-zero code fails, and only 0
 * reaches onLoaded with the body parsed as T. Loading variants show the waiting layer before
 * sending and dismiss it on every handled exit. Failures go through onRequestFailedLoading.
 */
package com.quaritix.reslib.data.api

import android.util.Log
import com.quaritix.reslib.R
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.model.JsonCacheTable
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import org.jetbrains.anko.doAsync

/**
 * The base that the checked and NoCheck functions put in front of their path. It is a var read
 * when each URL is built, so changing it affects only requests sent after the change. For example,
 * url "/good/recommend" becomes REQUEST_HOST + "/good/recommend". Callbacks and cacheAPI still
 * receive the bare path, not this joined URL.
 */
var REQUEST_HOST: String = "https://api.retail.example/retail-api"

/**
 * The shop host, where the city list and city search are served.
 */
var SHOP_HOST: String = "https://admin.example/shop-api"

/**
 * The WeChat OAuth host used by requestWXGetAPI and getWXApi.
 */
var WX_HOST: String = "https://api.weixin.qq.com"

/**
 * GETs REQUEST_HOST + url with no waiting layer and checks the envelope before calling onLoaded.
 * The function must be inline with a reified T so that T::class.java can be used inside the
 * handler. onLoaded is noinline because the handler object captures it and calls it later.
 */
inline fun <reified T> IResponseAPI.requestGetAPI(
    url: String,
    noinline onLoaded: (Int, T?) -> Unit,
    vararg params: Pair<String, String>
) {
    // With no context the request is never sent and no callback of any kind fires, so the caller
    // cannot tell this case apart from a request still in flight.
    val context = obtainContext() ?: return
    val requestParams = RequestParams()
    // Each pair becomes one request parameter, added in argument order.
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    val requestUrl = REQUEST_HOST + url
    HttpUtil.get(requestUrl, requestParams, object : AsyncHttpResponseHandler() {
        // This handler runs later, on a response, so the host may be gone by then; that is why
        // each branch below checks obtainContext again before calling back.
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            // An empty body fails with str_data_null before logging or caching, so nothing is
            // stored for it.
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), false)
                return
            }
            Log.e(url, content)
            // Caching happens before the envelope is read, so for one of cacheAPI's listed paths a
            // body carrying a non-zero code is stored as well.
            cacheAPI(url, content)
            // The body is parsed twice: once as the common envelope to read code and msg, and once
            // as the caller's type T. T is what reaches onLoaded.
            // A body that is not JSON (an error page) parses to no model: the data error below.
            val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
            // Declared lazy, the second parse into T runs only when onLoaded reads data, which is
            // only on code 0. Error paths never parse the body as T.
            val data by lazy { Gson().fromJson(content, T::class.java) }
            if (responseModel == null) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_error) + content, false)
                return
            }
            // The failure is reported first, with code 401, and onTokenLose runs after it, so
            // onRequestFailed sees the message before the token handling starts.
            if (responseModel.code == 401) {
                obtainContext() ?: return
                onRequestFailedLoading(url, responseModel.msg, false, responseModel.code)
                onTokenLose()
                return
            }
            // A 500 bypasses onRequestFailed and goes to on500Error with code -1, not 500.
            // This request shows no waiting layer, so there is none to dismiss here.
            if (responseModel.code == 500) {
                obtainContext() ?: return
                on500Error(url, responseModel.msg,-1)
                return
            }
            // Any other non-zero code is a business failure. For example, an envelope with code 2
            // and msg "x" becomes onRequestFailed(url, "x", 2) through onRequestFailedLoading.
            if (responseModel.code != 0) {
                onRequestFailedLoading(url, responseModel.msg, false, responseModel.code)
                return
            }
            // Only code 0 gets here, and the context is checked once more right before the
            // caller's callback.
            obtainContext() ?: return
            onLoaded(statusCode, data)
        }

        // Transport failures are split into two messages: str_no_network when isNetworkAvailable
        // reports false, and str_server_no_response otherwise. The url passed on is the bare path.
        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            Log.e("onFailure", content ?: "")
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), false)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), false)
        }
    })
}

/**
 * Same flow as requestGetAPI, but the waiting layer is shown before the request is sent. The
 * success and 500 paths dismiss it directly. Every other handled exit passes isLoading true to
 * onRequestFailedLoading, which dismisses it.
 */
inline fun <reified T> IResponseAPI.requestGetAPIWithLoading(
    url: String,
    noinline onLoaded: (Int, T?) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    // The layer is shown on the calling thread, before the parameters are built and the request is
    // queued.
    WaitingLayerUtils.waitingShow(context)
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    val requestUrl = REQUEST_HOST + url
    HttpUtil.get(requestUrl, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), true)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            // A body that is not JSON (an error page) parses to no model: the data error below.
            val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
            val data by lazy { Gson().fromJson(content, T::class.java) }
            if (responseModel == null) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_error) + content, true)
                return
            }
            if (responseModel.code == 401) {
                obtainContext() ?: return
                onRequestFailedLoading(url, responseModel.msg, true, responseModel.code)
                onTokenLose()
                return
            }
            if (responseModel.code == 500) {
                obtainContext() ?: return
                // on500Error does not go through onRequestFailedLoading, so the layer has to be
                // dismissed here by hand or it would stay on screen.
                WaitingLayerUtils.waitingDismiss()
                on500Error(url, responseModel.msg,-1)
                return
            }
            if (responseModel.code != 0) {
                onRequestFailedLoading(url, responseModel.msg, true, responseModel.code)
                return
            }
            obtainContext() ?: return
            // The layer is dismissed before onLoaded runs, so it is already gone while the
            // callback executes.
            WaitingLayerUtils.waitingDismiss()
            onLoaded(statusCode, data)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            Log.e("onFailure", content ?: "")
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), true)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), true)
        }
    })
}

/**
 * Unlike the other GETs, url is used exactly as given, with no host in front, so callers pass a
 * full URL. The body reaches onLoaded as a raw string with no envelope check, so a 401 body
 * neither fails nor calls onTokenLose. cacheAPI receives this full URL, which matches a cache key
 * only if it equals one of the listed paths exactly.
 */
fun IResponseAPI.requestGetAPINothing(
    url: String,
    onLoaded: (Int, String) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    // The same url string doubles as the request target and as the label given to
    // onRequestFailedLoading on failure.
    HttpUtil.get(url, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), false)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            obtainContext() ?: return
            onLoaded(statusCode, content)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), false)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), false)
        }
    })
}

/**
 * Puts REQUEST_HOST in front of url like the checked GETs but skips the envelope. Every non-empty
 * body goes to onLoaded as text, and the caller parses it and reads any error code itself.
 */
fun IResponseAPI.requestGetAPINoCheck(
    url: String,
    onLoaded: (Int, String) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    // No waiting layer is involved, so every failure here passes isLoading false.
    HttpUtil.get(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), false)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            obtainContext() ?: return
            onLoaded(statusCode, content)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), false)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), false)
        }
    })
}

/**
 * The raw-string GET with a waiting layer. Success dismisses the layer before onLoaded; empty-body
 * and transport failures dismiss it through onRequestFailedLoading.
 */
fun IResponseAPI.requestGetAPINoCheckWithLoading(
    url: String,
    onLoaded: (Int, String) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    WaitingLayerUtils.waitingShow(context)
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    HttpUtil.get(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), true)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            obtainContext() ?: return
            // No envelope code is read, so this dismissal is the only one on the success path.
            WaitingLayerUtils.waitingDismiss()
            onLoaded(statusCode, content)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), true)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), true)
        }
    })
}

/**
 * The POST counterpart of requestGetAPI. The parameters travel in the request body rather than the
 * query string, and the envelope routing is the same: 401, then 500, then any non-zero code, with
 * only 0 reaching onLoaded.
 */
inline fun <reified T> IResponseAPI.requestPostAPI(
    url: String,
    noinline onLoaded: (Int, T?) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    val requestUrl = REQUEST_HOST + url
    HttpUtil.post(requestUrl, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), false)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            // A body that is not JSON (an error page) parses to no model: the data error below.
            val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
            // As in the GET variants, T is parsed only if code 0 is reached.
            val data by lazy { Gson().fromJson(content, T::class.java) }
            if (responseModel == null) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_error) + content, false)
                return
            }
            if (responseModel.code == 401) {
                obtainContext() ?: return
                onRequestFailedLoading(url, responseModel.msg, false, responseModel.code)
                onTokenLose()
                return
            }
            // Code 500 is passed to on500Error with -1 as its code argument, not 500.
            if (responseModel.code == 500) {
                obtainContext() ?: return
                on500Error(url, responseModel.msg,-1)
                return
            }
            if (responseModel.code != 0) {
                onRequestFailedLoading(url, responseModel.msg, false, responseModel.code)
                return
            }
            obtainContext() ?: return
            onLoaded(statusCode, data)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), false)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), false)
        }
    })
}

/**
 * The POST counterpart of requestGetAPIWithLoading. The layer shown before sending is dismissed on
 * success and on 500 directly, and on every other handled exit by onRequestFailedLoading with
 * isLoading true.
 */
inline fun <reified T> IResponseAPI.requestPostAPIWithLoading(
    url: String,
    noinline onLoaded: (Int, T?) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    WaitingLayerUtils.waitingShow(context)
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    val requestUrl = REQUEST_HOST + url
    HttpUtil.post(requestUrl, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), true)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            // A body that is not JSON (an error page) parses to no model: the data error below.
            val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
            val data by lazy { Gson().fromJson(content, T::class.java) }
            if (responseModel == null) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_error) + content, true)
                return
            }
            if (responseModel.code == 401) {
                obtainContext() ?: return
                onRequestFailedLoading(url, responseModel.msg, true, responseModel.code)
                onTokenLose()
                return
            }
            if (responseModel.code == 500) {
                obtainContext() ?: return
                // The dismissal must come before on500Error, because that path bypasses
                // onRequestFailedLoading.
                WaitingLayerUtils.waitingDismiss()
                on500Error(url, responseModel.msg,-1)
                return
            }
            if (responseModel.code != 0) {
                onRequestFailedLoading(url, responseModel.msg, true, responseModel.code)
                return
            }
            obtainContext() ?: return
            WaitingLayerUtils.waitingDismiss()
            onLoaded(statusCode, data)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), true)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), true)
        }
    })
}

/**
 * POSTs to REQUEST_HOST + url and passes any non-empty body straight to onLoaded. No envelope
 * check is done, so codes such as 401 or 500 inside the body reach the caller as a success.
 */
fun IResponseAPI.requestPostAPINoCheck(
    url: String,
    onLoaded: (Int, String) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    HttpUtil.post(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), false)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            obtainContext() ?: return
            onLoaded(statusCode, content)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), false)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), false)
        }
    })
}

/**
 * The raw-string POST with a waiting layer. It is dismissed before onLoaded on success and through
 * onRequestFailedLoading on failure.
 */
fun IResponseAPI.requestPostAPINoCheckWithLoading(
    url: String,
    onLoaded: (Int, String) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    WaitingLayerUtils.waitingShow(context)
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    HttpUtil.post(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), true)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            obtainContext() ?: return
            WaitingLayerUtils.waitingDismiss()
            onLoaded(statusCode, content)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), true)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), true)
        }
    })
}

/**
 * Combines requestGetAPI and requestGetAPIWithLoading behind one flag: getAPI(false, ...) behaves
 * like the former and getAPI(true, ...) like the latter. Because isLoading comes first and has a
 * default, calls that leave it out must name the later arguments, as in getAPI(url = "/x",
 * onLoaded = cb).
 */
inline fun <reified T> IResponseAPI.getAPI(
    isLoading: Boolean = false,
    url: String,
    noinline onLoaded: (Int, T?) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    // The flag is captured by the handler, so the same value decides both the show here and every
    // dismissal later.
    if (isLoading) {
        WaitingLayerUtils.waitingShow(context)
    }
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    val requestUrl = REQUEST_HOST + url
    HttpUtil.get(requestUrl, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), isLoading)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            // A body that is not JSON (an error page) parses to no model: the data error below.
            val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
            // The body is parsed as T only when code 0 is reached.
            val data by lazy { Gson().fromJson(content, T::class.java) }
            if (responseModel == null) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_error) + content, isLoading)
                return
            }
            if (responseModel.code == 401) {
                obtainContext() ?: return
                onRequestFailedLoading(url, responseModel.msg, isLoading, responseModel.code)
                onTokenLose()
                return
            }
            if (responseModel.code == 500) {
                obtainContext() ?: return
                // on500Error does not go through onRequestFailedLoading, so the layer is dismissed
                // here when the flag is set.
                if (isLoading) {
                    WaitingLayerUtils.waitingDismiss()
                }
                on500Error(url, responseModel.msg,-1)
                return
            }
            if (responseModel.code != 0) {
                onRequestFailedLoading(url, responseModel.msg, isLoading, responseModel.code)
                return
            }
            obtainContext() ?: return
            // Dismissed only when this call showed it; with isLoading false, a layer shown by
            // another request stays up.
            if (isLoading) {
                WaitingLayerUtils.waitingDismiss()
            }
            onLoaded(statusCode, data)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            // The failure body is logged, or an empty string when there is none, before the
            // failure message is chosen.
            Log.e("onFailure", content ?: "")
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), isLoading)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), isLoading)
        }
    })
}

/**
 * Stores the response of a few known endpoints in the local JSON cache, off the main thread.
 */
fun <T> T.cacheAPI(api: String, json: String) {
    // The save runs on a background thread, away from the response handler, and any exception it
    // throws is caught and printed, so a failed save never reaches the caller.
    doAsync {
        try {
            // Matching is on the exact string. Only these four paths are stored, and every branch
            // does the same save. A path with anything added, or a full URL as passed by the
            // Nothing variants, matches none of them and nothing is written.
            when (api) {
                "/channel/list" -> {
                    // A row is built from the raw body and the path and then saved, so the saved
                    // text is the whole response, envelope included.
                    JsonCacheTable(json, api).save()
                }

                "/adverts/info" -> {
                    JsonCacheTable(json, api).save()
                }

                "/admart/getPopularShops" -> {
                    JsonCacheTable(json, api).save()
                }

                "/good/recommend" -> {
                    JsonCacheTable(json, api).save()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}


/**
 * The flag-driven form of requestGetAPINoCheck and requestGetAPINoCheckWithLoading. REQUEST_HOST
 * is put in front, no envelope is read, and any non-empty body goes to onLoaded as text.
 */
fun IResponseAPI.getAPINoCheck(
    isLoading: Boolean = false,
    url: String,
    onLoaded: (Int, String) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    if (isLoading) {
        WaitingLayerUtils.waitingShow(context)
    }
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    HttpUtil.get(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), isLoading)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            obtainContext() ?: return
            // The layer is dismissed only if this call showed it.
            if (isLoading) {
                WaitingLayerUtils.waitingDismiss()
            }
            onLoaded(statusCode, content)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), isLoading)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), isLoading)
        }
    })
}

/**
 * The flag-driven form of requestGetAPINothing: url is used unchanged as a full URL, and the raw
 * body goes to onLoaded with no envelope check.
 */
fun IResponseAPI.getAPINothing(
    isLoading: Boolean = false,
    url: String,
    onLoaded: (Int, String) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    if (isLoading) {
        WaitingLayerUtils.waitingShow(context)
    }
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    // No host is put in front here, unlike getAPINoCheck; passing a bare path would request that
    // path on its own.
    HttpUtil.get(url, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), isLoading)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            obtainContext() ?: return
            if (isLoading) {
                WaitingLayerUtils.waitingDismiss()
            }
            onLoaded(statusCode, content)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), isLoading)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), isLoading)
        }
    })
}

/**
 * The flag-driven POST counterpart of getAPI. It has the same envelope routing, and the waiting
 * layer is shown and dismissed according to isLoading.
 */
inline fun <reified T> IResponseAPI.postAPI(
    isLoading: Boolean = false,
    url: String,
    noinline onLoaded: (Int, T?) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    if (isLoading) {
        WaitingLayerUtils.waitingShow(context)
    }
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    val requestUrl = REQUEST_HOST + url
    HttpUtil.post(requestUrl, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), isLoading)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            // A body that is not JSON (an error page) parses to no model: the data error below.
            val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
            // The second parse into T happens only when onLoaded reads data.
            val data by lazy { Gson().fromJson(content, T::class.java) }
            if (responseModel == null) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_error) + content, isLoading)
                return
            }
            if (responseModel.code == 401) {
                obtainContext() ?: return
                onRequestFailedLoading(url, responseModel.msg, isLoading, responseModel.code)
                onTokenLose()
                return
            }
            if (responseModel.code == 500) {
                obtainContext() ?: return
                // The layer is dismissed by hand because on500Error bypasses
                // onRequestFailedLoading.
                if (isLoading) {
                    WaitingLayerUtils.waitingDismiss()
                }
                on500Error(url, responseModel.msg,-1)
                return
            }
            if (responseModel.code != 0) {
                onRequestFailedLoading(url, responseModel.msg, isLoading, responseModel.code)
                return
            }
            obtainContext() ?: return
            // The layer is cleared before the caller's callback so it is gone while onLoaded runs.
            if (isLoading) {
                WaitingLayerUtils.waitingDismiss()
            }
            onLoaded(statusCode, data)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), isLoading)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), isLoading)
        }
    })
}

/**
 * The flag-driven POST counterpart of getAPINoCheck: it puts REQUEST_HOST in front, skips the
 * envelope and hands the raw body to onLoaded.
 */
fun IResponseAPI.postAPINoCheck(
    isLoading: Boolean = false,
    url: String,
    onLoaded: (Int, String) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    if (isLoading) {
        WaitingLayerUtils.waitingShow(context)
    }
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    HttpUtil.post(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), isLoading)
                return
            }
            Log.e(url, content)
            cacheAPI(url, content)
            obtainContext() ?: return
            // The layer is dismissed only when isLoading showed it.
            if (isLoading) {
                WaitingLayerUtils.waitingDismiss()
            }
            onLoaded(statusCode, content)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), isLoading)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), isLoading)
        }
    })
}

/**
 * This calls the OAuth access-token endpoint at WX_HOST, not REQUEST_HOST. Its response has no envelope
 * code and is not cached. The body is parsed straight into T.
 */
inline fun <reified T> IResponseAPI.requestWXGetAPI(
    noinline onLoaded: (Int, T?) -> Unit,
    vararg params: Pair<String, String>
) {
    // Returning here means no request and no callback, the same as in the other variants.
    val context = obtainContext() ?: return
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    // The endpoint is fixed, so the vararg pairs are the only input and carry all the query
    // values.
    HttpUtil.get("$WX_HOST/sns/oauth2/access_token", requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            // Failures report this fixed label where the other functions pass a path, so
            // onRequestFailed cannot tell one WeChat request from another by this argument.
            val url = "微信回调"
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), false)
                return
            }
            // A body that is not JSON (an error page) parses to no model: the data error below.
            val data = try { Gson().fromJson(content, T::class.java) } catch (e: JsonParseException) { null }
            // A null result, whether from a caught parse error or a body that parses to nothing,
            // fails with str_data_error followed by the body.
            if (data == null) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_error) + content, false)
                return
            }
            obtainContext() ?: return
            onLoaded(statusCode, data)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            val url = "微信回调"
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), false)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), false)
        }
    })
}

/**
 * The flag-driven form of requestWXGetAPI. It calls the same access-token endpoint with no
 * envelope and no cache, shows the layer before sending when isLoading is set, and dismisses it
 * before onLoaded on success.
 */
inline fun <reified T> IResponseAPI.getWXApi(
    isLoading: Boolean = false,
    noinline onLoaded: (Int, T?) -> Unit,
    vararg params: Pair<String, String>
) {
    val context = obtainContext() ?: return
    if (isLoading) {
        WaitingLayerUtils.waitingShow(context)
    }
    val requestParams = RequestParams()
    for (param in params) {
        requestParams.put(param.first, param.second)
    }
    HttpUtil.get("$WX_HOST/sns/oauth2/access_token", requestParams, object : AsyncHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, content: String?) {
            super.onSuccess(statusCode, content)
            val url = "微信回调"
            if (content == null || content.isNullOrEmpty()) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_null), isLoading)
                return
            }
            // A body that is not JSON (an error page) parses to no model: the data error below.
            val data = try { Gson().fromJson(content, T::class.java) } catch (e: JsonParseException) { null }
            // The parse failure passes isLoading on, so onRequestFailedLoading dismisses a layer
            // this call showed.
            if (data == null) {
                onRequestFailedLoading(url, context.getString(R.string.str_data_error) + content, isLoading)
                return
            }
            obtainContext() ?: return
            // Dismissed only when isLoading showed it, just before the parsed result is delivered.
            if (isLoading) {
                WaitingLayerUtils.waitingDismiss()
            }
            onLoaded(statusCode, data)
        }

        override fun onFailure(throwable: Throwable, content: String?) {
            super.onFailure(throwable, content)
            // The same fixed label is used on transport failure as on the success path.
            val url = "微信回调"
            if (!NetworkHelper.isNetworkAvailable(context)) {
                onRequestFailedLoading(url, context.getString(R.string.str_no_network), isLoading)
                return
            }
            onRequestFailedLoading(url, context.getString(R.string.str_server_no_response), isLoading)
        }
    })
}


/**
 * The shared failure exit. It returns without calling anything when the host has no context.
 * Otherwise it dismisses the waiting layer only when isLoading is true and WaitingLayerUtils
 * reports it showing, so a false flag never hides a layer shown by another request. It then calls
 * onRequestFailed with the message and code. The code defaults to -1, which is what empty-body,
 * parse and transport failures send; envelope failures pass the server code, such as 401.
 */
fun IResponseAPI.onRequestFailedLoading(url: String, msg: String?, isLoading: Boolean = false, code: Int = -1) {
    obtainContext() ?: return
    if (isLoading && WaitingLayerUtils.isShowing) {
        WaitingLayerUtils.waitingDismiss()
    }
    onRequestFailed(url, msg, code)
}

/**
 * The forms the hand-written request blocks call, with the receiver as first argument.
 */
@JvmName("onRequestFailedLoadingOf")
fun onRequestFailedLoading(api: IResponseAPI, url: String, msg: String?, isLoading: Boolean = false, code: Int = -1) =
    api.onRequestFailedLoading(url, msg, isLoading, code)

@JvmName("cacheAPIOf")
fun <T> cacheAPI(receiver: T, api: String, json: String) = receiver.cacheAPI(api, json)
