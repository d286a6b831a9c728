/*
 * Logs an installer account in over HTTP, by password or by verification code, and keeps the
 * returned token both in shared preferences and in an in-memory cache. A successful login stores
 * the token and phone, then chains two more posts: one fetches IM credentials and logs in through
 * IMHelper, the other uploads the JPush registration ID using the new token. Every request posts
 * form params to REQUEST_HOST, caches the raw body and parses it as a ResponseModel. The parsed
 * code is then routed four ways: 401, 500, any other non-zero value, or 0. One weakly held
 * context, set only by login, is shared by all requests, so the latest login call decides which
 * context the callbacks and failure toasts use.
 */
package com.quaritix.gphfix.login

import android.content.Context
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.quaritix.gphfix.im.IMHelper
import com.quaritix.gphfix.loge
import com.quaritix.gphfix.model.IMUserModel
import com.quaritix.gphfix.model.LoginModel
import com.quaritix.reslib.R
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.IResponseAPI
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.ToastHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import java.lang.ref.WeakReference

/**
 * Passed as the IResponseAPI receiver to every onRequestFailedLoading call here, so the two
 * overrides at the end supply the context and the failure display for all four request flows.
 */
object AccountHelper : IResponseAPI {

    /**
     * Keys into shared preferences; KEY_TOKEN doubles as the form field name when the token is
     * posted to the server.
     */
    const val KEY_PHONE = "phone"
    const val KEY_TOKEN = "token"

    /**
     * Held weakly, so this long-lived object does not keep the context from being collected. Once
     * the context is gone, obtainContext returns null and each callback stops at its null check.
     */
    private var mWeakContext: WeakReference<Context>? = null

    /**
     * Reads preferences directly rather than the TOKEN cache; the empty-string default means no
     * stored token counts as logged out.
     */
    fun isLogin(context: Context): Boolean =
        SharedPreferencesUtils.getParam(context, KEY_TOKEN, "").toString().isNotEmpty()

    /**
     * isVCode picks both the endpoint and the name of the second field ("code" or "password"). The
     * listener is called only on the code-0 path, and always with true. Every failure goes through
     * onRequestFailedLoading instead, so the default listener logs only success messages.
     */
    fun login(
        context: Context, phone: String, pwdOrVCode: String, isVCode: Boolean = false,
        listener: (Boolean, String) -> Unit = { _, msg -> loge(msg) }
    ) {
        // Must be set before obtainContext below, otherwise a first call would find no context and
        // return without sending anything.
        mWeakContext = WeakReference(context)
        if (isVCode) {
            val url = "/installlogin/speedLogin"
            // True means the waiting layer is shown before posting and must be dismissed on each
            // exit path; the flag is also passed along to onRequestFailedLoading.
            val isLoading = true
            val pairs = arrayOf(Pair("phone", phone), Pair("code", pwdOrVCode))
            val current = obtainContext()
            if (current == null) {
                return
            }
            WaitingLayerUtils.waitingShow(current)
            val params = RequestParams()
            pairs.filter { it != null }.forEach { params.put(it.first, it.second) }
            HttpUtil.post(
                REQUEST_HOST + url, params,
                object : AsyncHttpResponseHandler() {
                    // Runs for an HTTP success status; the business result is decided by the JSON
                    // code, not by statusCode.
                    override fun onSuccess(statusCode: Int, content: String?) {
                        super.onSuccess(statusCode, content)
                        if (content.isNullOrEmpty()) {
                            return onRequestFailedLoading(
                                this@AccountHelper, url,
                                current.getString(R.string.str_data_null), isLoading
                            )
                        }
                        // The raw body is cached before it is parsed, so even bodies that later
                        // fail as data errors are passed to cacheAPI.
                        cacheAPI(this, url, content)
                        // A body that is not JSON (an error page) parses to no model: the data error below.
                        val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                        // Lazy, so the second parse into LoginModel happens only when the code-0
                        // branch reads loginModel; error responses are never mapped to it.
                        val loginModel by lazy { Gson().fromJson(content, LoginModel::class.java) }
                        if (model == null) {
                            return onRequestFailedLoading(
                                this@AccountHelper, url,
                                current.getString(R.string.str_data_error) + content, isLoading
                            )
                        }
                        // An expired or invalid token is reported with its code and then handed to
                        // onTokenLose. The context check stops this if the context has been
                        // collected.
                        if (model.code == 401) {
                            obtainContext() ?: return
                            onRequestFailedLoading(
                                this@AccountHelper, url, model.msg, isLoading, model.code
                            )
                            onTokenLose()
                        } else if (model.code == 500) {
                            obtainContext() ?: return
                            if (isLoading) WaitingLayerUtils.waitingDismiss()
                            on500Error(url, model.msg, -1)
                        } else if (model.code != 0) {
                            onRequestFailedLoading(
                                this@AccountHelper, url, model.msg,
                                isLoading, model.code
                            )
                        } else {
                            obtainContext() ?: return
                            if (isLoading) WaitingLayerUtils.waitingDismiss()

                            // The token must be stored before uploadJPushRegisterId runs, because
                            // that method reads it back through getToken. setToken also refreshes
                            // the TOKEN cache, so the new value wins over any stale cached one.
                            setToken(context, loginModel.token)
                            SharedPreferencesUtils.setParam(context, KEY_PHONE, loginModel.phone)

                            // The token is passed in directly, so the IM credential request does
                            // not depend on the cache.
                            loginTIM(context, loginModel.token)
                            listener(true, loginModel.msg)

                            // Starts after the listener has already been told of success, so a
                            // failure here does not change the login result.
                            uploadJPushRegisterId(context)
                        }
                    }

                    // Network availability is checked only after the failure happened, to pick
                    // which message to report; both branches go through the same failure path.
                    override fun onFailure(throwable: Throwable, errorResponse: String?) {
                        super.onFailure(throwable, errorResponse)
                        if (!NetworkHelper.isNetworkAvailable(current)) {
                            onRequestFailedLoading(
                                this@AccountHelper, url,
                                current.getString(R.string.str_no_network), isLoading
                            )
                        } else {
                            onRequestFailedLoading(
                                this@AccountHelper, url,
                                current.getString(R.string.str_server_no_response), isLoading
                            )
                        }
                    }
                })


        } else {
            // Password login runs the same flow as the verification-code branch above; only the
            // endpoint and the "password" field name differ.
            val url = "/installlogin/sign"
            val isLoading = true
            val pairs = arrayOf(Pair("phone", phone), Pair("password", pwdOrVCode))
            val current = obtainContext()
            if (current == null) {
                return
            }
            WaitingLayerUtils.waitingShow(current)
            val params = RequestParams()
            pairs.filter { it != null }.forEach { params.put(it.first, it.second) }
            HttpUtil.post(
                REQUEST_HOST + url, params,
                object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, content: String?) {
                        super.onSuccess(statusCode, content)
                        if (content.isNullOrEmpty()) {
                            return onRequestFailedLoading(
                                this@AccountHelper, url,
                                current.getString(R.string.str_data_null), isLoading
                            )
                        }
                        // Cached before parsing, as in the verification-code branch.
                        cacheAPI(this, url, content)
                        // A body that is not JSON (an error page) parses to no model: the data error below.
                        val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                        // Parsed into LoginModel only when the code-0 branch reads it.
                        val loginModel by lazy { Gson().fromJson(content, LoginModel::class.java) }
                        if (model == null) {
                            return onRequestFailedLoading(
                                this@AccountHelper, url,
                                current.getString(R.string.str_data_error) + content, isLoading
                            )
                        }
                        // Same code routing as the verification-code branch: 401, then 500, then
                        // any other non-zero value, then success.
                        if (model.code == 401) {
                            obtainContext() ?: return
                            onRequestFailedLoading(
                                this@AccountHelper, url, model.msg, isLoading, model.code
                            )
                            onTokenLose()
                        } else if (model.code == 500) {
                            obtainContext() ?: return
                            if (isLoading) WaitingLayerUtils.waitingDismiss()
                            on500Error(url, model.msg, -1)
                        } else if (model.code != 0) {
                            onRequestFailedLoading(
                                this@AccountHelper, url, model.msg,
                                isLoading, model.code
                            )
                        } else {
                            obtainContext() ?: return
                            if (isLoading) WaitingLayerUtils.waitingDismiss()

                            // Token first, then phone, IM login, listener and push upload, in the
                            // same order as the other branch, since the push upload reads the
                            // token back.
                            setToken(context, loginModel.token)
                            SharedPreferencesUtils.setParam(context, KEY_PHONE, loginModel.phone)

                            loginTIM(context, loginModel.token)
                            listener(true, loginModel.msg)

                            uploadJPushRegisterId(context)
                        }
                    }

                    // Failure reporting identical to the other branch.
                    override fun onFailure(throwable: Throwable, errorResponse: String?) {
                        super.onFailure(throwable, errorResponse)
                        if (!NetworkHelper.isNetworkAvailable(current)) {
                            onRequestFailedLoading(
                                this@AccountHelper, url,
                                current.getString(R.string.str_no_network), isLoading
                            )
                        } else {
                            onRequestFailedLoading(
                                this@AccountHelper, url,
                                current.getString(R.string.str_server_no_response), isLoading
                            )
                        }
                    }
                })

        }
    }

    /**
     * Sends the device's JPush registration ID together with the account token. onRequestFailed
     * suppresses the toast for this url, so its failures stay silent apart from what
     * onRequestFailedLoading itself does.
     */
    private fun uploadJPushRegisterId(context: Context) {
        val url = "/installorder/pushIdInstallUser"
        val isLoading = true
        // getToken returns the value setToken cached just before this call.
        val pairs = arrayOf(Pair(KEY_TOKEN, getToken(context)), Pair("registrationID", JPushInterface.getRegistrationID(context)))
        val current = obtainContext()
        if (current == null) {
            return
        }
        // Shows its own waiting layer even though it runs after login has already dismissed one.
        WaitingLayerUtils.waitingShow(current)
        val params = RequestParams()
        pairs.filter { it != null }.forEach { params.put(it.first, it.second) }
        HttpUtil.post(
            REQUEST_HOST + url, params,
            object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    if (content.isNullOrEmpty()) {
                        return onRequestFailedLoading(
                            this@AccountHelper, url,
                            current.getString(R.string.str_data_null), isLoading
                        )
                    }
                    // Logs the raw response body under the endpoint path as the tag.
                    Log.e(url, content)
                    cacheAPI(this, url, content)
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    if (model == null) {
                        return onRequestFailedLoading(
                            this@AccountHelper, url,
                            current.getString(R.string.str_data_error) + content, isLoading
                        )
                    }
                    // Code routing as in login; on success the layer is dismissed and nothing else
                    // happens.
                    if (model.code == 401) {
                        obtainContext() ?: return
                        onRequestFailedLoading(
                            this@AccountHelper, url, model.msg, isLoading, model.code
                        )
                        onTokenLose()
                    } else if (model.code == 500) {
                        obtainContext() ?: return
                        if (isLoading) WaitingLayerUtils.waitingDismiss()
                        on500Error(url, model.msg, -1)
                    } else if (model.code != 0) {
                        onRequestFailedLoading(
                            this@AccountHelper, url, model.msg,
                            isLoading, model.code
                        )
                    } else {
                        obtainContext() ?: return
                        if (isLoading) WaitingLayerUtils.waitingDismiss()
                    }
                }

                override fun onFailure(throwable: Throwable, errorResponse: String?) {
                    super.onFailure(throwable, errorResponse)
                    if (!NetworkHelper.isNetworkAvailable(current)) {
                        onRequestFailedLoading(
                            this@AccountHelper, url,
                            current.getString(R.string.str_no_network), isLoading
                        )
                    } else {
                        onRequestFailedLoading(
                            this@AccountHelper, url,
                            current.getString(R.string.str_server_no_response), isLoading
                        )
                    }
                }
            })
    }

    /**
     * Fetches the IM user ID and signature for the given token and logs into IMHelper with them.
     * isLoading is false, so no waiting layer is shown and the dismiss calls below never run.
     */
    private fun loginTIM(context: Context, token: String) {
        val url = "/installtencentIM/onlineChatByMaster"
        val isLoading = false
        val pairs = arrayOf(Pair(KEY_TOKEN, token))
        val current = obtainContext()
        if (current == null) {
            return
        }
        val params = RequestParams()
        pairs.filter { it != null }.forEach { params.put(it.first, it.second) }
        HttpUtil.post(
            REQUEST_HOST + url, params,
            object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    if (content.isNullOrEmpty()) {
                        return onRequestFailedLoading(
                            this@AccountHelper, url,
                            current.getString(R.string.str_data_null), isLoading
                        )
                    }
                    cacheAPI(this, url, content)
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Lazy, so the body is mapped to IMUserModel only on the code-0 path.
                    val imUserModel by lazy { Gson().fromJson(content, IMUserModel::class.java) }
                    if (model == null) {
                        return onRequestFailedLoading(
                            this@AccountHelper, url,
                            current.getString(R.string.str_data_error) + content, isLoading
                        )
                    }
                    // A 401 here also calls onTokenLose, right after login has stored the token.
                    if (model.code == 401) {
                        obtainContext() ?: return
                        onRequestFailedLoading(
                            this@AccountHelper, url, model.msg, isLoading, model.code
                        )
                        onTokenLose()
                    } else if (model.code == 500) {
                        obtainContext() ?: return
                        if (isLoading) WaitingLayerUtils.waitingDismiss()
                        on500Error(url, model.msg, -1)
                    } else if (model.code != 0) {
                        onRequestFailedLoading(
                            this@AccountHelper, url, model.msg,
                            isLoading, model.code
                        )
                    } else {
                        obtainContext() ?: return
                        if (isLoading) WaitingLayerUtils.waitingDismiss()
                        // A code-0 reply without data is only logged, so the IM login is skipped
                        // without telling the user.
                        val data = imUserModel.data
                        if (data == null) {
                            loge("服务端未返回数据！")
                        } else {
                            // A failed IM login is shown as a toast on the login context; a
                            // success message is only logged.
                            IMHelper.login(context, data.masterUserID, data.masterUserSig) { suc, msg ->
                                if (!suc) {
                                    ToastHelper.makeToast(context, msg)
                                } else {
                                    loge(msg)
                                }
                            }
                        }
                    }
                }

                // Failure reporting matches the other requests, but without a waiting layer to
                // dismiss.
                override fun onFailure(throwable: Throwable, errorResponse: String?) {
                    super.onFailure(throwable, errorResponse)
                    if (!NetworkHelper.isNetworkAvailable(current)) {
                        onRequestFailedLoading(
                            this@AccountHelper, url,
                            current.getString(R.string.str_no_network), isLoading
                        )
                    } else {
                        onRequestFailedLoading(
                            this@AccountHelper, url,
                            current.getString(R.string.str_server_no_response), isLoading
                        )
                    }
                }
            })
    }

    /**
     * Clears the token in both the cache and preferences before the IM logout, so isLogin returns
     * false at once. The stored phone is kept, and the listener receives only IMHelper's result.
     */
    fun logout(context: Context, listener: (Boolean, String) -> Unit = { _, msg -> loge(msg) }) {
        setToken(context, "")
        IMHelper.logout(context, listener)
    }

    // In-memory copy of the stored token; null when nothing is stored
    private var TOKEN: String? = null

    /**
     * A null context returns "". A cached token is returned without reading preferences. Otherwise
     * preferences are read, and an empty result leaves TOKEN null so the next call reads them
     * again. Example: with "abc" stored, the first call caches "abc" and later calls skip
     * preferences; with "" stored, each call reads preferences and returns "".
     */
    fun getToken(context: Context?): String {
        context ?: return ""
        if (TOKEN != null) return TOKEN!!
        TOKEN = SharedPreferencesUtils.getParam(context, KEY_TOKEN, "").toString()
        if (TOKEN!!.isEmpty()) TOKEN = null
        return if (TOKEN.isNullOrEmpty()) "" else TOKEN!!
    }

    /**
     * Read from preferences on every call, with no cache; returns "" for a null context or when
     * nothing is stored.
     */
    fun getPhone(context: Context?) = if (context != null) SharedPreferencesUtils.getParam(context, KEY_PHONE, "").toString() else ""

    /**
     * An empty token sets the cache to null rather than "", which keeps the rule that a non-null
     * TOKEN is never empty.
     */
    fun setToken(context: Context, token: String) {
        TOKEN = if (token.isEmpty()) null else token
        SharedPreferencesUtils.setParam(context, KEY_TOKEN, token)
    }

    /**
     * Returns null once the weakly held context has been collected; every request above checks
     * this before touching the UI.
     */
    override fun obtainContext(): Context? = mWeakContext?.get()

    /**
     * Failures of the push ID upload are not toasted, so that request never shows an error
     * message. jsonCode is ignored, and a null message becomes empty toast text.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        if (url == "/installorder/pushIdInstallUser") return
        ToastHelper.makeToast(mWeakContext?.get(), msg ?: "")
    }

}
