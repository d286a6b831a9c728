/*
 * Runs the forgotten-password screen. The phone field is prefilled from the PHONE value shared
 * with LoginVCodeFragment, and it drives a GET that sends a code. On success that GET starts a
 * countdown on a TimerHandler, which talks back through updateHint and isOver. The reset button
 * validates the phone, the code and two password fields, then POSTs them. On a zero result code it
 * logs in with the new password through AccountHelper, opens MainActivity and finishes the host
 * activity, and both requests give empty bodies, non-JSON, 401, 500 and other nonzero codes their
 * own failure paths.
 */
package com.quaritix.gphfix.login.fragment

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.login.fragment.LoginVCodeFragment.Companion.PHONE
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.main.mine.setting.callback.TimerCallback
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class PwdForgetFragment : BaseFragment(), TimerCallback {

    /**
     * Set true in onDetach and never reset here, so isOver reports this fragment as finished once
     * it has left its activity.
     */
    private var mIsOver: Boolean = false
    /**
     * Handler built with this fragment as its TimerCallback, so every countdown it runs is tied to
     * this instance.
     */
    internal var mTimerHandler = LoginVCodeFragment.TimerHandler(this)

    override fun bindLayoutRes() = R.layout.fragment_pwd_forget

    /**
     * Uses view!!, so it must run after the layout is inflated. The toolbar lookups use safe calls
     * and skip missing views, while the form fields are assumed present.
     */
    override fun bindData() {
        view!!.findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }

        view!!.findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "修改密码"

        // Prefills the number last stored in the shared PHONE, whether it was typed on this screen
        // or the code-login screen. An empty value leaves the field as laid out.
        if (PHONE.isNotEmpty()) {
            view!!.findViewById<EditText>(R.id.et_paw_forget_phone).setText(PHONE)
        }

        view!!.findViewById<TextView>(R.id.tv_paw_forget_send).onClick { sendVCode() }
        view!!.findViewById<TextView>(R.id.tv_paw_forget_modify).onClick { resetPwd() }
    }

    private fun sendVCode() {
        // Overwrites the shared PHONE before validating, so even an empty entry clears the number
        // other screens would prefill.
        PHONE = view!!.findViewById<EditText>(R.id.et_paw_forget_phone).text.toString()

        // Only emptiness is checked; any non-empty text, digits or not, goes to the server.
        if (PHONE.isEmpty()) {
            showMsg("请输入正确的手机号！")
            return
        }

        requestSendVCodeAPI()
    }

    /**
     * Checks run in the order phone, code, first password, match, and the first failing check
     * shows its message and stops. For example, an empty code with mismatched passwords reports
     * only the code.
     */
    private fun resetPwd() {
        PHONE = view!!.findViewById<EditText>(R.id.et_paw_forget_phone).text.toString()
        val code = view!!.findViewById<EditText>(R.id.et_paw_forget_code).text.toString()
        val pwd1 = view!!.findViewById<EditText>(R.id.et_paw_forget_pwd1).text.toString()
        val pwd2 = view!!.findViewById<EditText>(R.id.et_paw_forget_pwd2).text.toString()

        if (PHONE.isEmpty()) {
            showMsg("请输入正确的手机号！")
            return
        }
        if (code.isEmpty()) {
            showMsg("请输入验证码！")
            return
        }
        // An empty password stops here, before the reset request; then any two equal strings pass.
        if (pwd1.isEmpty()) {
            showMsg("请输入密码！")
            return
        }
        if (pwd1 != pwd2) {
            showMsg("确认密码不一致！")
            return
        }

        // Both password fields are sent even though they are equal by now; the pairs are copied
        // into RequestParams in array order.
        val params = arrayOf(
                "phone" to PHONE,
                "code" to code,
                "password" to pwd1,
                "confirmPassword" to pwd2
        )
        // With no context the request is not sent and nothing is shown. The captured context it is
        // reused inside the callbacks for string lookups and the network check.
        obtainContext()?.let {
            WaitingLayerUtils.waitingShow(it)
            val requestParams = RequestParams()
            for (pair in params) {
                requestParams.put(pair.first, pair.second)
            }
            HttpUtil.post(REQUEST_HOST + "/installuser/resetPass", requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)

                    // A null or empty body counts as missing data and ends handling before logging
                    // or caching.
                    if (content.isNullOrEmpty()) {
                        onRequestFailedLoading(this@PwdForgetFragment, "/installuser/resetPass", it.getString(R.string.str_data_null), true)
                        return
                    }
                    Log.e("/installuser/resetPass", content)
                    cacheAPI(this, "/installuser/resetPass", content)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val jsonObject = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    if (jsonObject == null) {
                        onRequestFailedLoading(this@PwdForgetFragment, "/installuser/resetPass", it.getString(R.string.str_data_error) + content, true)
                        return
                    }
                    // Result codes are handled as follows. 401 reports the failure and then runs
                    // onTokenLose, and 500 hides the waiting layer and hands off to on500Error
                    // with -1. Any other nonzero code is a plain failure carrying that code, and
                    // only 0 counts as success.
                    when (jsonObject.code) {
                        401 -> {
                            // If the fragment has lost its context by the time the reply arrives,
                            // handling stops here with nothing shown.
                            this@PwdForgetFragment.obtainContext() ?: return
                            onRequestFailedLoading(this@PwdForgetFragment, "/installuser/resetPass", jsonObject.msg, true, jsonObject.code)
                            onTokenLose()
                        }
                        500 -> {
                            this@PwdForgetFragment.obtainContext() ?: return
                            WaitingLayerUtils.waitingDismiss()
                            on500Error("/installuser/resetPass", jsonObject.msg, -1)
                        }
                        else -> {
                            // For example, code 3 is reported with the server message and its code
                            // before any context check; only 0 falls through.
                            if (jsonObject.code != 0) {
                                onRequestFailedLoading(this@PwdForgetFragment, "/installuser/resetPass", jsonObject.msg, true, jsonObject.code)
                                return
                            }
                            this@PwdForgetFragment.obtainContext() ?: return
                            WaitingLayerUtils.waitingDismiss()
                            showMsg(jsonObject.msg)
                            // Logs in with pwd1, the password just sent, so the user does not have
                            // to sign in again by hand.
                            verifyLoginInfo(pwd1)
                        }
                    }
                }

                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)
                    // The failure text depends on whether the device has any network. With none it
                    // shows the no-network string; otherwise the server is reported as not
                    // responding.
                    if (!NetworkHelper.isNetworkAvailable(it)) {
                        onRequestFailedLoading(this@PwdForgetFragment, "/installuser/resetPass", it.getString(R.string.str_no_network), true)
                    } else {
                        onRequestFailedLoading(this@PwdForgetFragment, "/installuser/resetPass", it.getString(R.string.str_server_no_response), true)
                    }
                }
            })
        }
    }

    /**
     * Sends only the phone, as a GET query parameter. The zero-code path shows the server message
     * and restarts the countdown.
     */
    private fun requestSendVCodeAPI() {
        val params = arrayOf("phone" to PHONE)
        obtainContext()?.let {
            WaitingLayerUtils.waitingShow(it)
            val requestParams = RequestParams()
            for (pair in params) {
                requestParams.put(pair.first, pair.second)
            }
            HttpUtil.get(REQUEST_HOST + "/installuser/sendCodeResetPass", requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    if (content.isNullOrEmpty()) {
                        onRequestFailedLoading(this@PwdForgetFragment, "/installuser/sendCodeResetPass", it.getString(R.string.str_data_null), true)
                        return
                    }
                    Log.e("/installuser/sendCodeResetPass", content)
                    cacheAPI(this, "/installuser/sendCodeResetPass", content)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val jsonObject = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    if (jsonObject == null) {
                        onRequestFailedLoading(this@PwdForgetFragment, "/installuser/sendCodeResetPass", it.getString(R.string.str_data_error) + content, true)
                        return
                    }
                    // Same split as the reset request: 401 goes to onTokenLose, 500 to on500Error,
                    // other nonzero codes are plain failures, and 0 is success.
                    when (jsonObject.code) {
                        401 -> {
                            this@PwdForgetFragment.obtainContext() ?: return
                            onRequestFailedLoading(this@PwdForgetFragment, "/installuser/sendCodeResetPass", jsonObject.msg, true, jsonObject.code)
                            onTokenLose()
                        }
                        500 -> {
                            this@PwdForgetFragment.obtainContext() ?: return
                            WaitingLayerUtils.waitingDismiss()
                            on500Error("/installuser/sendCodeResetPass", jsonObject.msg, -1)
                        }
                        else -> {
                            if (jsonObject.code != 0) {
                                onRequestFailedLoading(this@PwdForgetFragment, "/installuser/sendCodeResetPass", jsonObject.msg, true, jsonObject.code)
                                return
                            }
                            this@PwdForgetFragment.obtainContext() ?: return
                            WaitingLayerUtils.waitingDismiss()
                            showMsg(jsonObject.msg)
                            // WHAT_TIMER is posted after one second; updateHint below shows the
                            // remaining seconds from the TimerCallback side. A countdown still
                            // running keeps its one tick chain.
                            mTimerHandler.removeMessages(LoginVCodeFragment.WHAT_TIMER)
                            mTimerHandler.sendEmptyMessageDelayed(LoginVCodeFragment.WHAT_TIMER, 1000)
                        }
                    }
                }

                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)
                    // A null body is logged as an empty string.
                    Log.e("onFailure", content ?: "")
                    if (!NetworkHelper.isNetworkAvailable(it)) {
                        onRequestFailedLoading(this@PwdForgetFragment, "/installuser/sendCodeResetPass", it.getString(R.string.str_no_network), true)
                    } else {
                        onRequestFailedLoading(this@PwdForgetFragment, "/installuser/sendCodeResetPass", it.getString(R.string.str_server_no_response), true)
                    }
                }
            })
        }
    }

    /**
     * An index below 1, including 0 and negatives, restores the retry label. Otherwise the label
     * shows seconds, so 42 becomes "42s".
     */
    override fun updateHint(index: Int) {
        if (index < 1) {
            view!!.findViewById<TextView>(R.id.tv_paw_forget_send).text = "重新获取"
        } else {
            view!!.findViewById<TextView>(R.id.tv_paw_forget_send).text = index.toString() + "s"
        }
    }

    /**
     * Exposed to the timer through TimerCallback; false while attached and true after onDetach.
     */
    override fun isOver(): Boolean {
        return mIsOver
    }

    /**
     * Re-checks the shared PHONE, read at call time rather than the value sent with the reset, and
     * the password before logging in.
     */
    private fun verifyLoginInfo(pwd: String) {

        if (PHONE.isEmpty()) {
            showMsg("请输入正确的手机号！")
            return
        }
        if (pwd.isEmpty()) {
            showMsg("请输入密码！")
            return
        }

        // The lambda passed here ignores both of its arguments and calls loginSucceed.
        AccountHelper.login(activity!!, PHONE, pwd, false) { _, _ -> loginSucceed() }
    }

    private fun loginSucceed() {
        // Without network it only shows a message, but the host activity is finished in both
        // cases.
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            showMsg(resources.getString(R.string.str_no_network))
        } else {
            requireActivity().startActivity<MainActivity>()
        }

        (activity as BaseActivity?)?.justFinish()
    }

    /**
     * Marks the countdown as over once detached; pending handler messages are not removed here.
     */
    override fun onDetach() {
        super.onDetach()
        mIsOver = true
    }

    /**
     * Failure reports routed to this method show only the message; url and jsonCode are not used.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
    }

}
