/*
 * Asks for a six-digit verification code, then either finishes a payment-password change or
 * unbinds a withdrawal account of the type passed in the intent. On creation it reads the intent
 * extras, builds the toolbar title and at once requests a code, which starts a 60-second countdown
 * on the send button. Typing in the code field enables the confirm button only at exactly six
 * characters, and tapping it posts the code for verification. A verified code closes the screen in
 * password mode; otherwise it chains into the unbind request, whose success goes to postFinish.
 * All three requests check the response in the same order: empty body, unparsable body, code 401,
 * code 500, any other non-zero code, then success.
 */
package com.quaritix.gphfix.main.mine.wallet

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.mine.setting.fragment.SettingBindFragment
import com.quaritix.gphfix.main.mine.setting.fragment.SettingFragment
import com.quaritix.reslib.R
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import kotlinx.android.synthetic.main.activity_setting_modify_bind.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.uiThread

/**
 * The activity is its own TextWatcher on the code field, and only onTextChanged does any work.
 */
class SettingModifyBindActivity : BaseActivity(), TextWatcher {

    /**
     * TYPE_MODIFY_MODIFY and TYPE_MODIFY_UNBIND are values for the KEY_MODIFY_TYPE extra, while
     * TYPE_MODIFY_PWD is used as the key of a boolean extra.
     */
    companion object {
        const val KEY_MODIFY_TYPE = "修改绑定账号信息类型"
        const val TYPE_MODIFY_MODIFY = "修改绑定"
        const val TYPE_MODIFY_PWD = "修改支付密码"
        const val TYPE_MODIFY_UNBIND = "解除绑定"
    }

    /**
     * Holds the KEY_MODIFY_TYPE extra, or empty when it is absent, and is only used to pick the
     * first part of the title.
     */
    private var mModifyType = ""
    /**
     * Holds the account type extra; it picks the title suffix and the type sent to the unbind
     * request.
     */
    var mAccountType = ""
    /**
     * When true, the title and button label change, and a verified code ends the screen instead of
     * starting the unbind request.
     */
    var mIsModifyPwd = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.quaritix.gphfix.R.layout.activity_setting_modify_bind)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        initData()
    }

    private fun initData() {
        // This must be read before getTitleString runs, because it replaces the whole title.
        mIsModifyPwd = intent.getBooleanExtra(TYPE_MODIFY_PWD, false)
        if (mIsModifyPwd) {
            tv_modify_bind_unbind.text = "立即修改"
        }

        // A missing extra becomes an empty string, so it falls to the else branches of
        // getTitleString and maps to unbind type "1".
        mModifyType = intent.getStringExtra(KEY_MODIFY_TYPE) ?: ""
        mAccountType = intent.getStringExtra(SettingBindFragment.KEY_ACCOUNT_TYPE) ?: ""
        val titleStr = getTitleString()
        iv_tool_bar_back?.onClick {
            finish()
        }
        v_tool_bar_line?.visibility = View.VISIBLE
        tv_tool_bar_title?.text = titleStr

        // The phone number comes from a static field on SettingFragment, so it shows whatever that
        // field held when this screen opened.
        tv_modify_bind_phone.text = SettingFragment.USER_PHONE

        et_modify_bind_code.addTextChangedListener(this)

        tv_modify_bind_send.onClick {
            sendCode()
        }

        tv_modify_bind_unbind.onClick {
            val code = et_modify_bind_code.text.toString()
            // Shorter input is ignored without a message. This check still holds when the button
            // is enabled, because onTextChanged returns before updating the button once the field
            // is empty.
            if (code.length < 6) {
                return@onClick
            }
            requestVerifyCodeAPI(code)
        }

        // A code is requested as soon as the screen opens, so the user does not have to tap send
        // first.
        sendCode()
    }

    private fun sendCode() {
        // While the countdown runs the button is disabled, so taps on it request nothing.
        if (!tv_modify_bind_send.isEnabled) {
            return
        }
        // Disabled at once, so a second tap before the countdown starts sends no second code.
        tv_modify_bind_send.isEnabled = false
        requestSendCodeAPI()
        // The label starts at 60s at once, and the loop below counts down from there.
        tv_modify_bind_send.text = "60s"
        // The countdown sleeps on a background thread, and each label change is posted back to the
        // UI thread through uiThread.
        doAsync {
            uiThread {
                tv_modify_bind_send.isEnabled = false
            }
            // Each pass sleeps a second before showing i, so the labels run 59s, 58s and so on
            // down to 0s, sixty seconds after the start.
            for (i in 59 downTo 0) {
                Thread.sleep(1000)
                uiThread {
                    tv_modify_bind_send.text = "${i}s"
                }
            }
            // After 0s the button is enabled again and labelled for resending.
            uiThread {
                tv_modify_bind_send.isEnabled = true
                tv_modify_bind_send.text = "重发"
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (null == s || s.isEmpty()) {
            return
        }
        // For example, five characters leave the button disabled at alpha 0.5, six enable it at
        // full alpha, and seven disable it again.
        if (s.length != 6) {
            tv_modify_bind_unbind.isEnabled = false
            tv_modify_bind_unbind.alpha = 0.5F
        } else {
            tv_modify_bind_unbind.isEnabled = true
            tv_modify_bind_unbind.alpha = 1F
        }
    }

    /**
     * Shows the message it is given, which may be null, and does nothing else.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * For example, TYPE_MODIFY_UNBIND with account type "支付宝" gives "解绑支付宝". An unknown type and
     * account give an empty title, and password mode returns its own title before either is
     * checked.
     */
    private fun getTitleString(): String {
        if (mIsModifyPwd) {
            return "修改支付密码"
        }
        var title = ""
        title += when (mModifyType) {
            TYPE_MODIFY_MODIFY -> "修改"
            TYPE_MODIFY_UNBIND -> "解绑"
            else -> ""
        }
        title += when (mAccountType) {
            "微信" -> "微信"
            "支付宝" -> "支付宝"
            else -> ""
        }
        return title
    }

    /**
     * Sends the code request as a GET that carries only the token from AccountHelper. No waiting
     * layer is shown, so success just displays the server message.
     */
    private fun requestSendCodeAPI() {
        // 组装参数
        val hashMap = hashMapOf(
            "token" to AccountHelper.getToken(this)
        )
        // The context is captured before the request, so the callbacks can load error strings from
        // it; the method stops without sending if obtainContext yields null.
        val context = obtainContext() ?: return
        val url = "/installmasterwithdrawalsrecords/sendCode"
        val isWaiting = false
        val params = RequestParams()
        for (entry in hashMap.entries) {
            params.put(entry.key, entry.value)
        }
        HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                // An empty body is treated as missing data and is not cached or parsed.
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_data_null), isWaiting
                    )
                    return
                }
                Log.e(url, content)
                // 数据缓存
                cacheAPI(this, url, content)
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                if (responseModel == null) {
                    // 数据解析错误
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_data_error) + content,
                        isWaiting
                    )
                    return
                }

                // 请求成功处理操作

                if (responseModel.code == 401) {
                    // On 401 the failure is reported and then onTokenLose runs.
                    obtainContext() ?: return
                    onRequestFailedLoading(url, responseModel.msg, isWaiting, responseModel.code)
                    onTokenLose()
                    return
                }

                if (responseModel.code == 500) {
                    obtainContext() ?: return
                    if (isWaiting) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    // A 500 response passes -1, not 500, as the code to on500Error.
                    on500Error(url, responseModel.msg, -1)
                    return
                }

                // Any other non-zero code is passed on with its message; only code 0 counts as
                // success.
                if (responseModel.code != 0) {
                    onRequestFailedLoading(url, responseModel.msg, isWaiting, responseModel.code)
                    return
                }

                // 数据请求成功
                obtainContext() ?: return
                if (isWaiting) {
                    WaitingLayerUtils.waitingDismiss()
                }
                // Success only shows the server message, and the countdown already running keeps
                // going.
                showMsg(responseModel.msg)
            }

            override fun onFailure(throwable: Throwable, content: String?) {
                super.onFailure(throwable, content)
                Log.e("onFailure", content ?: "")
                // A transport failure is reported as no network when none is available, and
                // otherwise as no server response.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_no_network), isWaiting
                    )
                    return
                }
                onRequestFailedLoading(
                    url, context.getString(R.string.str_server_no_response), isWaiting
                )
            }
        })
    }

    /**
     * Posts the typed code along with the token read from SharedPreferences. This is the only
     * request that shows the waiting layer, so isWaiting is true and the 500 and success branches
     * dismiss it.
     */
    private fun requestVerifyCodeAPI(code: String) {
        // 组装参数
        val hashMap = hashMapOf(
            "code" to code,
            "token" to SharedPreferencesUtils.getParam(baseContext, "token", "").toString()
        )
        val context = obtainContext() ?: return
        val url = "/installmasterwithdrawalsrecords/verifyCode"
        val isWaiting = true
        // The waiting layer is shown before the request is built, so it is up while the request is
        // in flight.
        WaitingLayerUtils.waitingShow(context)
        val params = RequestParams()
        for (entry in hashMap.entries) {
            params.put(entry.key, entry.value)
        }
        HttpUtil.post(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_data_null), isWaiting
                    )
                    return
                }
                Log.e(url, content)
                // 数据缓存
                cacheAPI(this, url, content)
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                if (responseModel == null) {
                    // 数据解析错误
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_data_error) + content,
                        isWaiting
                    )
                    return
                }

                // 请求成功处理操作

                if(responseModel.code == 401) {
                    obtainContext() ?: return
                    onRequestFailedLoading(url, responseModel.msg, isWaiting, responseModel.code)
                    onTokenLose()
                    return
                }

                if(responseModel.code == 500) {
                    obtainContext() ?: return
                    if (isWaiting) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    on500Error(url, responseModel.msg, -1)
                    return
                }

                if (responseModel.code != 0) {
                    onRequestFailedLoading(url, responseModel.msg, isWaiting, responseModel.code)
                    return
                }

                // 数据请求成功
                obtainContext() ?: return
                if (isWaiting) {
                    WaitingLayerUtils.waitingDismiss()
                }
                showMsg(responseModel.msg)
                // A verified code either ends the screen in password mode or starts the unbind
                // request, so unbinding never runs without a verified code.
                if (mIsModifyPwd) {
                    finish()
                } else {
                    // The account type "支付宝" sends type "2"; any other value, an empty one
                    // included, sends "1".
                    requestUnBindAPI(if (mAccountType == "支付宝") "2" else "1")
                }
            }

            override fun onFailure(throwable: Throwable, content: String?) {
                super.onFailure(throwable, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_no_network), isWaiting
                    )
                    return
                }
                onRequestFailedLoading(
                    url, context.getString(R.string.str_server_no_response), isWaiting
                )
            }
        })
    }

    /**
     * Posts the account type and the stored token to the unbind endpoint, without a waiting layer.
     */
    fun requestUnBindAPI(type: String) {
        // 组装参数
        val hashMap = hashMapOf(
            "type" to type,
            "token" to SharedPreferencesUtils.getParam(baseContext, "token", "").toString()
        )
        val context = obtainContext() ?: return
        val url = "/installmasterwithdrawalsrecords/setAccountUnbind"
        val isWaiting = false
        val params = RequestParams()
        for (entry in hashMap.entries) {
            params.put(entry.key, entry.value)
        }
        HttpUtil.post(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_data_null), isWaiting
                    )
                    return
                }
                Log.e(url, content)
                // 数据缓存
                cacheAPI(this, url, content)
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                if (responseModel == null) {
                    // 数据解析错误
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_data_error) + content,
                        isWaiting
                    )
                    return
                }

                // 请求成功处理操作

                if(responseModel.code == 401) {
                    obtainContext() ?: return
                    onRequestFailedLoading(url, responseModel.msg, isWaiting, responseModel.code)
                    onTokenLose()
                    return
                }

                if(responseModel.code == 500) {
                    obtainContext() ?: return
                    if (isWaiting) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    on500Error(url, responseModel.msg, -1)
                    return
                }

                if (responseModel.code != 0) {
                    onRequestFailedLoading(url, responseModel.msg, isWaiting, responseModel.code)
                    return
                }

                // 数据请求成功
                obtainContext() ?: return
                if (isWaiting) {
                    WaitingLayerUtils.waitingDismiss()
                }

                showMsg(responseModel.msg)
                // In unbind mode, this success path is the only one that reaches postFinish, here
                // with 400L.
                postFinish(400L)
            }

            // Failures here are reported the same way as in the other two requests, and the screen
            // is not closed by this handler.
            override fun onFailure(throwable: Throwable, content: String?) {
                super.onFailure(throwable, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_no_network), isWaiting
                    )
                    return
                }
                onRequestFailedLoading(
                    url, context.getString(R.string.str_server_no_response), isWaiting
                )
            }
        })
    }

}
