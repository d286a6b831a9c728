/*
 * Shows a screen that binds either an Alipay payee account or a WeChat account, picked by the type
 * string in the fragment arguments. For Alipay, the typed account and name are confirmed in a
 * dialog and then posted to the server. For WeChat, a WeChat OAuth request is sent, and when the
 * fragment resumes, the openId read from shared preferences is posted. Both requests handle the
 * reply the same way: empty or unparseable bodies, 401, 500 and other nonzero codes take failure
 * paths, while code 0 shows the server message and leaves through a back press.
 */
package com.quaritix.gphfix.main.mine.wallet.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.utils.ShareWebPageHelper
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.quaritix.reslib.widget.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.jetbrains.anko.sdk27.coroutines.onClick

class AccountBindFragment : BaseFragment() {

    /**
     * Set when the WeChat auth request goes out, so that onResume reads the openId only after a
     * bind attempt and not on every resume. Both outcomes in onResume clear it, so a later resume
     * does nothing.
     */
    private var mIsWeChatBinding: Boolean = false

    /**
     * Stays Alipay when the arguments carry no type.
     */
    private var mBindType: String = BIND_TYPE_ALI_PAY

    override fun bindLayoutRes(): Int {
        return R.layout.activity_balance_bind
    }

    override fun bindData() {
        // Missing arguments or a missing key keep the current value, which is the Alipay default.
        mBindType = arguments?.getString(BIND_TYPE_KEY) ?: mBindType

        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.finish()
        }
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "账号绑定"

        // Only the chosen panel is made visible, and only its commit button gets a click handler.
        // Any other type string shows an error, touches neither panel and wires no button.
        when (mBindType) {
            BIND_TYPE_ALI_PAY -> {
                requireView().findViewById<ConstraintLayout>(R.id.cl_balance_bind_alipay).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.cl_balance_bind_wechat).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.tv_balance_bind_commit).onClick {
                    showAliPayBindDialog()
                }
            }
            BIND_TYPE_WE_CHAT -> {
                requireView().findViewById<ConstraintLayout>(R.id.cl_balance_bind_wechat).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.cl_balance_bind_alipay).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.tv_balance_bind_commit_wechat).onClick {
                    bindWeChatAccount()
                }
            }
            else -> {
                showMsg("绑定类型错误")
                return
            }
        }

    }

    /*******************************************点击**************************************************/

    private fun showAliPayBindDialog() {
        val account = requireView().findViewById<EditText>(R.id.et_balance_bind_account).text.toString()
        val name = requireView().findViewById<EditText>(R.id.et_balance_bind_name).text.toString()
        // Only emptiness is checked, so input made only of spaces passes through to the dialog and
        // the request.
        if (account.isEmpty() || name.isEmpty()) {
            showMsg("请输入账号及姓名")
            return
        }

        // The dialog text and the confirm action both use the account and name read when the
        // dialog was built, so edits made while it is open are ignored.
        HintDialog.Builder(
                activity!!
        )
                .addContent("将绑定到支付宝账号 $account \n请确认账号信息无误")
                .addLeftButton("返回修改") {
                    it.dismiss()
                }
                .addRightButton("确认") {
                    // Fires the request before dismissing; the request shows its own loading
                    // layer.
                    requestBindAliPay(account, name)
                    it.dismiss()
                }
                .show()
    }

    private fun bindWeChatAccount(){
        // Must be set before sendReq, because the WeChat app comes to the front and returning to
        // this screen triggers onResume, which checks this flag.
        mIsWeChatBinding = true
        // send oauth request
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // WeChat returns the state value unchanged in its auth response, which lets the
            // response be matched to this request.
            state = "com_quaritix_gphfix_wallet_fragment_withdraw"
        }
        ShareWebPageHelper.registerWX(activity!!).sendReq(req)

    }

    override fun onResume() {
        super.onResume()

        if (mBindType == BIND_TYPE_WE_CHAT && mIsWeChatBinding) {
            // An absent key yields the default empty string, which counts as a failed bind.
            val openID = SharedPreferencesUtils.getParam(activity!!, "openId", "").toString()
            if (openID.isEmpty()){
                if (mIsWeChatBinding){
                    showMsg("绑定失败")
                }
                mIsWeChatBinding = false
                return
            }
            // Cleared before posting, so a later resume cannot send the same openId again.
            mIsWeChatBinding = false
            requestBindWeChat(openID)
        }
    }

    /*******************************************网络请求**********************************************/

    private fun requestBindAliPay(account: String, name: String) {
        // The token comes from shared preferences and falls back to an empty string when it is not
        // stored.
        val params = arrayOf(
                "alipayPayeeAccount" to account,
                "alipayPayeeRealName" to name,
                "token" to SharedPreferencesUtils.getParam(activity, "token", "").toString()
        )

        val requestURL = "/installmasterwithdrawalsrecords/alipayPayeeAccount"
        val requestLoading = true
        // With no context the method returns before the loading layer is shown, so nothing is
        // sent. The callbacks below use the captured context for strings and the network check.
        val context = obtainContext() ?: return
        WaitingLayerUtils.waitingShow(context)

        val requestParams = RequestParams()
        for ((key, value) in params) {
            requestParams.put(key, value)
        }

        HttpUtil.post(REQUEST_HOST + requestURL, requestParams, object : AsyncHttpResponseHandler() {
            // The checks run in a fixed order: empty body, then parse, then the 401, 500 and
            // other-nonzero codes, and only then the success branch.
            override fun onSuccess(statusCode: Int, responseString: String?) {
                super.onSuccess(statusCode, responseString)
                if (responseString == null || responseString.isEmpty()) {
                    onRequestFailedLoading(requestURL, context.getString(R.string.str_data_null), requestLoading)
                    return
                }
                Log.e(requestURL, responseString)
                // The raw body is cached before any code check, so replies with error codes are
                // cached too.
                cacheAPI(this, requestURL, responseString)

                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel =
                        try { Gson().fromJson(responseString, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // A JSON body of null also parses to no model and lands here. The raw body is
                // appended to the error text.
                if (responseModel == null) {
                    onRequestFailedLoading(requestURL, context.getString(R.string.str_data_error) + responseString,  requestLoading)
                    return
                } else if (responseModel.code == 401) { //非法登录
                    // The fragment may have detached while the request ran. If it has, the
                    // callback stops here without showing anything or starting a token-loss flow.
                    obtainContext() ?: return
                    onRequestFailedLoading(requestURL, responseModel.msg, requestLoading, responseModel.code)
                    onTokenLose()
                    return
                } else if (responseModel.code == 500) { //系统错误
                    obtainContext() ?: return
                    // This path dismisses the loading layer itself, because it calls on500Error
                    // and not onRequestFailedLoading, which takes the loading flag.
                    if (requestLoading) WaitingLayerUtils.waitingDismiss()
                    on500Error(requestURL, responseModel.msg, -1)
                    return
                } else if (responseModel.code != 0) {
                    onRequestFailedLoading(requestURL, responseModel.msg, requestLoading, responseModel.code)
                    return
                }

                obtainContext() ?: return
                if (requestLoading) WaitingLayerUtils.waitingDismiss()

                // Success: the server message is shown and a back press closes this screen.
                showMsg(responseModel.msg)
                activity?.onBackPressed()

            }

            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                // Tells a missing connection apart from a server that did not answer and shows a
                // different string for each.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(requestURL, context.getString(R.string.str_no_network), requestLoading)
                } else {
                    onRequestFailedLoading(requestURL, context.getString(R.string.str_server_no_response), requestLoading)
                }
            }
        })
    }

    /**
     * Follows the same request and response flow as requestBindAliPay. Only the path and the
     * parameters differ: the openId and the token.
     */
    private fun requestBindWeChat(openId: String) {
        val params = arrayOf(
                "openId" to openId,
                "token" to SharedPreferencesUtils.getParam(activity, "token", "").toString()
        )

        val requestURL = "/installmasterwithdrawalsrecords/saveOpenId"
        val requestLoading = true
        val context = obtainContext() ?: return
        WaitingLayerUtils.waitingShow(context)

        val requestParams = RequestParams()
        for ((key, value) in params) {
            requestParams.put(key, value)
        }

        HttpUtil.post(REQUEST_HOST + requestURL, requestParams, object : AsyncHttpResponseHandler() {
            // Its order of checks and its outcomes match the Alipay handler above.
            override fun onSuccess(statusCode: Int, responseString: String?) {
                super.onSuccess(statusCode, responseString)
                if (responseString == null || responseString.isEmpty()) {
                    onRequestFailedLoading(requestURL, context.getString(R.string.str_data_null), requestLoading)
                    return
                }
                Log.e(requestURL, responseString)
                cacheAPI(this, requestURL, responseString)

                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel =
                        try { Gson().fromJson(responseString, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // A body that cannot be parsed, or the JSON text null, reaches this branch.
                if (responseModel == null) {
                    onRequestFailedLoading(requestURL, context.getString(R.string.str_data_error) + responseString,  requestLoading)
                    return
                } else if (responseModel.code == 401) { //非法登录
                    // The fragment is checked again here because it may have detached while the
                    // request ran.
                    obtainContext() ?: return
                    onRequestFailedLoading(requestURL, responseModel.msg, requestLoading, responseModel.code)
                    onTokenLose()
                    return
                } else if (responseModel.code == 500) { //系统错误
                    obtainContext() ?: return
                    // The loading layer is dismissed here before on500Error, as in the Alipay
                    // handler.
                    if (requestLoading) WaitingLayerUtils.waitingDismiss()
                    on500Error(requestURL, responseModel.msg, -1)
                    return
                } else if (responseModel.code != 0) {
                    onRequestFailedLoading(requestURL, responseModel.msg, requestLoading, responseModel.code)
                    return
                }

                obtainContext() ?: return
                if (requestLoading) WaitingLayerUtils.waitingDismiss()

                // After a successful bind, the message is shown and the screen closes.
                showMsg(responseModel.msg)
                activity?.onBackPressed()

            }

            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                // As in the Alipay handler, this branch separates having no connection from
                // getting no reply from the server.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(requestURL, context.getString(R.string.str_no_network), requestLoading)
                } else {
                    onRequestFailedLoading(requestURL, context.getString(R.string.str_server_no_response), requestLoading)
                }
            }
        })
    }

    /**
     * Failure hook for this fragment: it only shows the message, which may be null.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
    }

    /*******************************************伴生**************************************************/

    companion object {
        /**
         * Stores the type under BIND_TYPE_KEY, where bindData reads it back. bindData accepts only
         * the two type constants below.
         */
        fun newInstance(type: String): AccountBindFragment {
            return AccountBindFragment().apply {
                arguments = Bundle().also {
                    it.putString(BIND_TYPE_KEY, type)
                }
            }
        }

        /**
         * The bundle key is a fixed string. Both the factory and bindData must use this same
         * constant.
         */
        const val BIND_TYPE_KEY = "绑定的账号类型"

        /**
         * bindData compares these values with equality, so callers must pass one of these
         * constants exactly.
         */
        const val BIND_TYPE_WE_CHAT = "微信"
        const val BIND_TYPE_ALI_PAY = "支付宝"
    }
}
