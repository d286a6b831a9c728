/*
 * Drives a login screen that takes a phone number and a verification code. bindData wires the
 * send, login and switch-to-password controls. Sending copies the phone field into the shared
 * PHONE and issues a GET to the send-code endpoint. A code-0 reply starts a one-second countdown
 * on TimerHandler, which calls back into updateHint. Logging in checks the phone, the code and the
 * agreement state, then calls AccountHelper.login; its callback records agreement, opens
 * MainActivity when the network is up and finishes the activity. The countdown stops once onDetach
 * sets mIsOver, which isOver reports to the handler.
 */
package com.quaritix.gphfix.login.fragment

import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.login.LoginActivity
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.main.mine.setting.callback.TimerCallback
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import java.lang.ref.WeakReference

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

/**
 * Implements TimerCallback so TimerHandler can ask isOver() and push the remaining seconds into
 * updateHint().
 */
class LoginVCodeFragment : BaseFragment(), TimerCallback {
    private var mFragmentManager: GPHFragmentManager?=null
    companion object {
        /**
         * Lives in the companion, so it outlives this instance. bindData prefills the phone field
         * from it, and sendVCode, verifyLoginInfo and the password link overwrite it with the
         * field's text.
         */
        var PHONE=""
        const val AGREEMENT_URL = "http://app.vendor.example/agreement/PActAndRule.html"
        /**
         * Message code for one countdown tick; the handler ignores any other what.
         */
        const val WHAT_TIMER=0x101
    }
   /**
    * Set in onDetach; once true, the next tick ends the countdown.
    */
   private var mIsOver=false
    internal var mTimerHandler=TimerHandler(this)
    /**
     * Holds its callback only through a WeakReference, so queued ticks do not keep the fragment
     * alive. If the fragment has been collected, a tick does nothing and schedules no further
     * tick.
     */
    class TimerHandler(fragment: TimerCallback):Handler()
    {
        private val mWeak=WeakReference<TimerCallback>(fragment)
        // Ticks counted so far in the current countdown, kept on the handler between messages.
        private var index=0
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            mWeak.get()?.apply {
                when(msg?.what)
                {
                    WHAT_TIMER->{
                        // Resetting index here means a countdown started later counts from 0
                        // again.
                        if(isOver())
                        {
                            index=0
                            return
                        }
                        // Trace: the first tick makes index 1 and shows 59. The 60th tick shows 0,
                        // which updateHint turns into the resend label, and schedules one more
                        // tick. The 61st tick exceeds 60, resets index and stops without
                        // rescheduling.
                        index++
                        if(index>60)
                        { index=0
                            return
                        }
                        updateHint(60-index)
                        sendEmptyMessageDelayed(WHAT_TIMER,1000)
                    }
                }
            }

        }
    }
    override fun bindData() {
        // A null activity leaves mFragmentManager null, and the openFragment call below is then
        // skipped.
        mFragmentManager=(activity as LoginActivity?)?.getGPHFragmentManager()
        requireView().apply {
            findViewById<ImageView>(R.id.iv_tool_bar_back)?.apply {
                onClick {
                    activity?.onBackPressed()
                }
            }
            findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_tool_bar_title)?.apply {
                text = "验证码登录"
            }

            findViewById<ImageView>(R.id.iv_tool_bar_back)?.visibility=View.GONE
            if(PHONE.isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.et_login_vcode_phone).setText(PHONE)
            }
           findViewById<TextView>(R.id.tv_login_vcode_send).onClick {
               sendVCode()
           }
            findViewById<TextView>(R.id.tv_login_vcode_login).onClick {
             verifyLoginInfo()
           }
            findViewById<TextView>(R.id.tv_login_vcode_login_pwd).onClick {
                // Saves the typed number into PHONE before switching screens, so a later instance
                // of this fragment can prefill it.
                PHONE=requireView().findViewById<EditText>(R.id.et_login_vcode_phone).text.toString()
              mFragmentManager?.openFragment(LoginPwdFragment())
            }

        }
    }

    private fun sendVCode() {
        requireView().apply {
            // Only an empty field is refused here; any other text is sent as the phone parameter.
            PHONE= findViewById<EditText>(R.id.et_login_vcode_phone).text.toString()
           if(PHONE.isEmpty())
               showMsg("请输入正确的手机号！")
           else{
               requestSendVCodeAPI()
           }

        }
    }

    /**
     * Shows the failure message as given; msg may be null.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
    }

    private fun verifyLoginInfo() {
        requireView().apply {
          PHONE=  findViewById<EditText>(R.id.et_login_vcode_phone).text.toString()
          val code=  findViewById<EditText>(R.id.et_login_vcode_code).text.toString()
            if(PHONE.isEmpty())
                showMsg("请输入正确的手机号！")
            else if(code.isEmpty())
                showMsg("请输入验证码！")
            else{
                val agreementBox=findViewById<CheckBox>(R.id.cb_login_vcode_login_agreement)
                // The check passes when the box is ticked or the saved agreement value is
                // non-empty. loginSucceed writes "1" there, so after one successful login the box
                // is no longer required.
                if(!agreementBox.isChecked&& SharedPreferencesUtils.getParam(activity,"agreement","").toString().isEmpty())
                    showMsg("请同意隐私协议！")
                else{
                    // The trailing lambda ignores both of its arguments and only calls
                    // loginSucceed.
                    AccountHelper.login(activity!!,PHONE, code,true){_,_->
                        loginSucceed()
                    }
                }
            }

        }
    }

    private fun loginSucceed() {
        // Stored before the network check, so the agreement counts as given even when MainActivity
        // is not opened.
        SharedPreferencesUtils.setParam(activity,"agreement","1")
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            showMsg(resources.getString(R.string.str_no_network))
        } else {
            // The activity is finished after either branch, so without network the message is
            // shown and the login screen still closes.
            requireActivity().startActivity<MainActivity>()
        }
        (activity as BaseActivity?)?.justFinish()
    }

    override fun  updateHint(index: Int) {
        // Example: 59 shows "59s"; the 0 sent on the 60th tick shows the resend label.
        if(index<1)
            requireView()?.findViewById<TextView>(R.id.tv_login_vcode_send)?.apply {
                text = "重新获取"
            }
        else
        requireView()?.findViewById<TextView>(R.id.tv_login_vcode_send)?.apply {
            text = "${index}s"
        }
    }

    override fun isOver(): Boolean {
        return mIsOver
    }

    override fun onDetach() {
        super.onDetach()
        // Lets queued ticks see isOver() as true and stop before touching a view that is gone.
        mIsOver=true
    }
    private fun requestSendVCodeAPI() {
        // Sent as query parameters of the GET, built from key/value pairs so more fields can be
        // added to the array.
        val args= arrayOf(
                "phone" to PHONE
        )
        // Without a context nothing is sent and no waiting layer appears.
        obtainContext()?.let { context ->
            WaitingLayerUtils.waitingShow(context)
            val params = RequestParams()
            for ((key, value) in args) {
                params.put(key, value)
            }
            val url = "/installlogin/sendCode"
            HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    if (content.isNullOrEmpty()) {
                        onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_null), true)
                        return
                    }
                    Log.e(url, content)
                    // The raw body is cached before parsing, so replies with an error code are
                    // cached too.
                    cacheAPI(url, content)
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    if (model == null) {
                        onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_error) + content, true)
                        return
                    }
                    // 401 reports the server message and then calls onTokenLose; obtainContext()
                    // returning null skips both.
                    if (model.code == 401) {
                        if (obtainContext() == null) {
                            return
                        }
                        onRequestFailedLoading(url, model.msg, true, model.code)
                        onTokenLose()
                        return
                    }
                    // This path dismisses the waiting layer itself before on500Error, while the
                    // other failure paths pass true to onRequestFailedLoading.
                    if (model.code == 500) {
                        if (obtainContext() == null) {
                            return
                        }
                        WaitingLayerUtils.waitingDismiss()
                        on500Error(url, model.msg, -1)
                        return
                    }
                    // Any other non-zero code is reported with the server's msg and its code.
                    if (model.code != 0) {
                        onRequestFailedLoading(url, model.msg, true, model.code)
                        return
                    }
                    // Success touches the UI, so it is skipped when obtainContext() now returns
                    // null.
                    if (obtainContext() == null) {
                        return
                    }
                    WaitingLayerUtils.waitingDismiss()
                    showMsg(model.msg)
                    // The countdown starts only after a code-0 reply. The first tick arrives one
                    // second later, matching the 60-second window. A countdown still running keeps
                    // its one tick chain.
                    mTimerHandler.removeMessages(WHAT_TIMER)
                    mTimerHandler.sendEmptyMessageDelayed(WHAT_TIMER,1000)
                }

                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)
                    Log.e("onFailure", content ?: "")
                    // Separates a missing connection from a server that did not answer; both go
                    // through onRequestFailedLoading with different messages.
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_no_network), true)
                        return
                    }
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_server_no_response), true)
                }
            })
        }
    }

    override fun bindLayoutRes(): Int {
       // Layout that holds every view id looked up in bindData and the request and timer
       // callbacks.
       return R.layout.fragment_login_vcode
    }
}
