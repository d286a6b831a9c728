/*
 * Shows the signed-in user's wallet amounts and opens the withdraw, withdrawal-record and
 * settlement-record screens. Each onResume calls refreshPage, which checks the network and then
 * posts the token to the balance endpoint. The response handler sorts the reply by its code: 401,
 * 500 and any other non-zero code each take their own failure path. A reply with code 0 is parsed
 * into a BalanceModel, kept in mBalanceModel, and written into four amount views by
 * pageLoadSucceed.
 */
package com.quaritix.gphfix.main.mine.wallet

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.IMultipleStatusPage
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.model.BalanceModel
import com.quaritix.gphfix.utils.DoubleHelper
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.utils.ToastHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class WalletActivity : BaseActivity(), IMultipleStatusPage {
    /**
     * Last balance parsed from a reply with code 0. It stays null until the first such reply, and
     * onPageLoaded leaves the views untouched while it is null.
     */
    private var mBalanceModel : BalanceModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wallet)

        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)

        // Only listeners and static toolbar state are set here; balances load in onResume, which
        // runs after onCreate.
        bindData()
    }

    private fun bindData() {
        findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            finish()
        }

        findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "账户余额"

        findViewById<TextView>(R.id.tv_wallet_withdraw).onClick {
            startWithDraw()
        }

        // Both record entries check the network first, so without it a toast shows and no screen
        // opens.
        findViewById<ConstraintLayout>(R.id.cl_wallet_record).onClick {
            if(!NetworkHelper.isNetworkAvailable(this@WalletActivity)) {
                ToastHelper.showNoNetwork(this@WalletActivity)
                return@onClick
            }
            startActivity<WithdrawRecordActivity>()
        }
        findViewById<ConstraintLayout>(R.id.cl_wallet_wait_bill).onClick {
            if(!NetworkHelper.isNetworkAvailable(this@WalletActivity)) {
                ToastHelper.showNoNetwork(this@WalletActivity)
                return@onClick
            }
            startActivity<SettlementRecordActivity>()
        }
    }

    /**
     * Runs on every onResume, so balances reload when the user comes back, for example after a
     * withdrawal.
     */
    override fun refreshPage() {
        if(!NetworkHelper.isNetworkAvailable(this)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        loadPage()
    }

    /**
     * A null or empty message shows nothing, and the amount views keep whatever they showed
     * before.
     */
    override fun pageLoadFailed(errorMsg: String?) {
        if(errorMsg != null && errorMsg.isNotEmpty()) {
            showMsg(errorMsg)
        }
    }

    override fun pageLoadSucceed() {
        onPageLoaded()
    }

    private fun loadPage() {
        requestBalanceAPI()
    }

    /**
     * Returns without changing any view when either the model or its data is null.
     */
    private fun onPageLoaded() {
        mBalanceModel?.let {
            val data = it.data ?: return
            findViewById<TextView>(R.id.tv_wallet_total).text = DoubleHelper.D2String(data.accumulatedIncome)
            findViewById<TextView>(R.id.tv_wallet_free).text = DoubleHelper.D2String(data.withdrawableAmount)
            findViewById<TextView>(R.id.tv_wallet_used).text = DoubleHelper.D2String(data.withdrawalsAmount)
            findViewById<TextView>(R.id.tv_wallet_wait).text = DoubleHelper.D2String(data.unsettledAmount)
        }
    }

    /**
     * The amount sent is the text in the free-amount view, not mBalanceModel, so before any
     * successful load it is the layout's own text. The extras are built before the network check,
     * and without a network no screen opens.
     */
    private fun startWithDraw() {
        val free = findViewById<TextView>(R.id.tv_wallet_free).text
        val bundle = arrayOf(WithdrawActivity.KEY_BALANCE to free)
        if(!NetworkHelper.isNetworkAvailable(this)) {
            ToastHelper.showNoNetwork(this)
            return
        }
        startActivity<WithdrawActivity>(*bundle)
    }

    override fun onResume() {
        super.onResume()
        refreshPage()
    }

    /**
     * Every failed request goes to pageLoadFailed, which only shows the message.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    /**
     * The token is the only post parameter. If obtainContext returns null, no waiting layer is
     * shown and no request is sent.
     */
    private fun requestBalanceAPI() {
        val bundle = arrayOf("token" to AccountHelper.getToken(this))
        val context : Context? = obtainContext()
        val destUrl = "/installmasterwithdrawalsrecords/queryMasterAccountBalance"
        if(context != null) {
            WaitingLayerUtils.waitingShow(context)
            val params = RequestParams()
            for (pair in bundle) {
                params.put(pair.first, pair.second)
            }
            HttpUtil.post(REQUEST_HOST + destUrl, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    // An empty body counts as a failure with the data-null message, and nothing is
                    // cached or parsed.
                    if (content.isNullOrEmpty()) {
                        this@WalletActivity.onRequestFailedLoading(destUrl, context.getString(R.string.str_data_null), true)
                        return
                    }
                    Log.e(destUrl, content)
                    // *创建缓存
                    cacheAPI(this, destUrl, content)
                    // Json数据格式化
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Because of lazy, the second parse into BalanceModel runs only when balance
                    // is first read below, after every code check has passed, so error replies are
                    // never parsed as a balance.
                    val balance by lazy { Gson().fromJson(content, BalanceModel::class.java) }

                    if (model == null) {
                        this@WalletActivity.onRequestFailedLoading(destUrl, context.getString(R.string.str_data_error) + content, true)
                        return
                    }
                    // For 401, the failure is reported first and then onTokenLose runs, unless the
                    // context is already gone.
                    if (model.code == 401) {
                        // Context销毁了，中断
                        if (obtainContext() == null) return
                        this@WalletActivity.onRequestFailedLoading(destUrl, model.msg, true, model.code)
                        onTokenLose()
                        return
                    }
                    // For 500 this path dismisses the waiting layer itself and calls on500Error
                    // instead of onRequestFailedLoading.
                    if (model.code == 500) {
                        // Context销毁了，中断
                        if (obtainContext() == null) return
                        // Loading Layer Dismiss
                        WaitingLayerUtils.waitingDismiss()
                        on500Error(destUrl, model.msg, -1)
                        return
                    }
                    // Any other non-zero code, such as 403, is reported together with the code and
                    // the server's message.
                    if (model.code != 0) {
                        this@WalletActivity.onRequestFailedLoading(destUrl, model.msg, true, model.code)
                        return
                    }
                    // Context销毁了，中断
                    if (obtainContext() == null) return
                    // The layer is dismissed and the model stored before pageLoadSucceed, because
                    // onPageLoaded reads mBalanceModel.
                    WaitingLayerUtils.waitingDismiss()
                    mBalanceModel = balance
                    pageLoadSucceed()
                }

                // Whether there is a network is checked when the failure arrives: with no network
                // the no-network message is shown, otherwise the server-no-response message.
                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        this@WalletActivity.onRequestFailedLoading(destUrl, context.getString(R.string.str_no_network), true)
                        return
                    }
                    this@WalletActivity.onRequestFailedLoading(destUrl, context.getString(R.string.str_server_no_response), true)
                }
            })
        }
    }

}
