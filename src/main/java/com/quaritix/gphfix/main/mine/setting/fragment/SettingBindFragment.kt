/*
 * Shows a settings screen for binding or unbinding one payout account, whose type (TYPE_WX or
 * TYPE_ALI) comes from the fragment argument. bindData stores that type in mAccountType, labels
 * the toolbar and rows, and wires the bind and unbind rows. Each onResume then asks the server
 * whether the account is bound and shows exactly one of the two rows. The bind row opens
 * AccountBindActivity, and the unbind row opens SettingModifyBindActivity in unbind mode after a
 * confirm dialog. Both pass mAccountType under KEY_ACCOUNT_TYPE, so onResume, the title and the
 * dialog all depend on bindData having stored it first.
 */
package com.quaritix.gphfix.main.mine.setting.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.mine.wallet.AccountBindActivity
import com.quaritix.gphfix.main.mine.wallet.SettingModifyBindActivity
import com.quaritix.gphfix.model.IsBoundModel
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.quaritix.reslib.widget.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class SettingBindFragment : BaseFragment() {

    override fun bindLayoutRes(): Int {
        return R.layout.activity_setting_bind
    }

    //需要绑定的账号类型
    private var mAccountType = ""

    /**
     * The TYPE_* strings are also the values sent to both activities under KEY_ACCOUNT_TYPE, so
     * the key and values must match what those screens read.
     */
    companion object {
        const val KEY_ACCOUNT_TYPE = "绑定的账号类型"
        const val TYPE_WX  = "微信"
        const val TYPE_ALI = "支付宝"

        fun newInstance(type: String): SettingBindFragment {
            val fragment = SettingBindFragment()
            val bundle = Bundle()
            bundle.putString(KEY_ACCOUNT_TYPE, type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun bindData() {
        // A missing argument becomes an empty string, which shows an error, backs out and returns
        // before any view is wired.
        mAccountType = arguments?.getString(KEY_ACCOUNT_TYPE) ?: ""
        if (mAccountType.isEmpty()) {
            showMsg("错误的账号类型！")
            activity?.onBackPressed()
            return
        }

        val titleString = getTitleString()

        // The back arrow finishes the whole host activity rather than only leaving this fragment.
        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.finish()
        }
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.apply { visibility = View.VISIBLE }
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.apply {
            text = titleString
        }

        //解绑
        requireView().findViewById<RelativeLayout>(R.id.rl_setting_bind_unbind).onClick {
            showHintDialog()
        }

        //绑定
        requireView().findViewById<RelativeLayout>(R.id.rl_setting_bind_bind).onClick {
            // Connectivity is checked at tap time, so an offline tap shows a message and opens
            // nothing.
            if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                showMsg(resources.getString(R.string.str_no_network))
            } else {
                requireActivity().startActivity<AccountBindActivity>(KEY_ACCOUNT_TYPE to mAccountType)
            }
        }

        // There is no else branch, so any other type keeps the layout's default row texts.
        when (mAccountType) {
            TYPE_ALI -> {
                requireView().findViewById<TextView>(R.id.tv_setting_bind_unbind).text   = "解绑支付宝"
                requireView().findViewById<TextView>(R.id.tv_setting_bind_bind).text     = "绑定支付宝"
                requireView().findViewById<TextView>(R.id.tv_setting_bind_modify).text   = "修改支付宝"
            }

            TYPE_WX -> {
                requireView().findViewById<TextView>(R.id.tv_setting_bind_unbind).text   = "解绑微信"
                requireView().findViewById<TextView>(R.id.tv_setting_bind_bind).text     = "绑定微信"
                requireView().findViewById<TextView>(R.id.tv_setting_bind_modify).text   = "修改微信"
            }
        }
    }

    //解绑提示框
    private fun showHintDialog() {
        // Without an attached activity no dialog is built and the tap does nothing.
        HintDialog.Builder(activity ?: return)
            .addTitle("确认解绑${getTitleString()}?")
            .addContent("解绑后需要重新绑定才能进行提现")
            .addLeftButton("取消")
            .addRightButton("确认") {
                // The network is checked when the user confirms, not when the dialog opens.
                if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                    showMsg(resources.getString(R.string.str_no_network))
                } else {
                    requireActivity().startActivity<SettingModifyBindActivity>(
                        KEY_ACCOUNT_TYPE to mAccountType,
                        SettingModifyBindActivity.KEY_MODIFY_TYPE to SettingModifyBindActivity.TYPE_MODIFY_UNBIND
                    )
                }
            }.show()
    }

    /**
     * Feeds both the toolbar title and the unbind dialog title; for example, TYPE_ALI yields the
     * second label, and an unknown type falls to the third.
     */
    private fun getTitleString(): String {
        return when (mAccountType) {
            TYPE_WX   -> "微信账号"
            TYPE_ALI  -> "支付宝账号"
            else      -> "其它账号"
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from either activity re-queries the bind state.
        // TYPE_ALI maps to type 2, and every other value, including TYPE_WX, maps to 1.
        requestIsBindAccountAPI(
            AccountHelper.getToken(activity),
            if (mAccountType == TYPE_ALI) 2 else 1
        )
    }

    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        // Only the message is shown; url and jsonCode are ignored here.
        showMsg(msg)
    }

    //获取是否绑定账号
    private fun requestIsBindAccountAPI(token: String, type: Int) {
        // All query values are strings, so the numeric type is converted before it goes into
        // RequestParams.
        val params = arrayOf(
            "token" to token,
            "type" to type.toString()
        )
        // This relative path is also the cache key and log tag and the url passed to the failure
        // handlers.
        val url = "/installmasterwithdrawalsrecords/isBound0penIdOrAlipayPayeeAccount"

        // When obtainContext() yields null, no waiting layer is shown and no request is sent.
        obtainContext()?.let { context ->
            WaitingLayerUtils.waitingShow(context)
            val requestParams = RequestParams()
            for (pair in params) {
                requestParams.put(pair.first, pair.second)
            }
            HttpUtil.get(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    if (content.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            url,
                            context.getString(com.quaritix.reslib.R.string.str_data_null),
                            true
                        )
                        return
                    }
                    Log.e(url, content)
                    // The raw body is cached before its code is checked, so error responses are
                    // cached too.
                    cacheAPI(url, content)
                    // The same body is parsed twice: ResponseModel supplies code and msg, and
                    // IsBoundModel supplies data.
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Because of lazy, the IsBoundModel parse runs only when code 0 reaches the
                    // data check below.
                    val dataModel by lazy { Gson().fromJson(content, IsBoundModel::class.java) }
                    if (model == null) {
                        onRequestFailedLoading(
                            url,
                            context.getString(com.quaritix.reslib.R.string.str_data_error) + content,
                            true
                        )
                        return
                    }
                    // 401 reports the failure and then calls onTokenLose, 500 dismisses the
                    // waiting layer and hands off to on500Error with -1, and 0 falls through to
                    // the data check. Any other code, for example 403, is reported with its own
                    // code.
                    when (model.code) {
                        401 -> {
                            obtainContext() ?: return
                            onRequestFailedLoading(url, model.msg, true, model.code)
                            onTokenLose()
                            return
                        }
                        500 -> {
                            obtainContext() ?: return
                            WaitingLayerUtils.waitingDismiss()
                            on500Error(url, model.msg, -1)
                            return
                        }
                        0 -> {
                        }
                        else -> {
                            onRequestFailedLoading(url, model.msg, true, model.code)
                            return
                        }
                    }
                    // When the context is gone by now, the response is dropped before any view is
                    // touched.
                    obtainContext() ?: return
                    WaitingLayerUtils.waitingDismiss()
                    // A data value of 0 shows only the bind row; any other value, such as 1, shows
                    // only the unbind row, so exactly one action is offered.
                    if (dataModel.data == 0) {
                        requireView().findViewById<RelativeLayout>(R.id.rl_setting_bind_bind).visibility = View.VISIBLE
                        requireView().findViewById<RelativeLayout>(R.id.rl_setting_bind_unbind).visibility = View.GONE
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.rl_setting_bind_bind).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.rl_setting_bind_unbind).visibility = View.VISIBLE
                    }
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    Log.e("onFailure", content ?: "")
                    // Connectivity is rechecked at failure time to choose between a no-network
                    // message and a server-no-response message.
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(
                            url,
                            context.getString(com.quaritix.reslib.R.string.str_no_network),
                            true
                        )
                        return
                    }
                    onRequestFailedLoading(
                        url,
                        context.getString(com.quaritix.reslib.R.string.str_server_no_response),
                        true
                    )
                }
            })
        }
    }
}// end class SettingBindFragment
