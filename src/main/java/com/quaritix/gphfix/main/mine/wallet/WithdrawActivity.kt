/*
 * Moves money from a balance, passed in as a string intent extra, to the user's WeChat or Alipay
 * account. bindData wires the screen: the amount field is capped at the balance, an "all" button
 * fills in the whole balance, a radio group picks the account type and a submit button starts the
 * flow. Submitting checks the amount, then requestIsBoundAPI asks the server whether that account
 * type is bound. If it is bound, doWeChatWithdraw or doAliWithdraw checks the minimum, collects
 * the balance password in a PayDialog and posts the transfer. Separately, each onResume asks
 * whether a balance password exists and prompts the user to set one if not.
 */
package com.quaritix.gphfix.main.mine.wallet

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.mine.setting.BalancePayPwSettingActivity
import com.quaritix.gphfix.main.mine.wallet.fragment.AccountBindFragment
import com.quaritix.gphfix.model.HasPwdModel
import com.quaritix.gphfix.model.IsBoundModel
import com.quaritix.gphfix.utils.DoubleHelper
import com.quaritix.gphfix.widget.PayDialog
import com.quaritix.gphfix.widget.WithdrawDialog
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.utils.ToastHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.quaritix.reslib.widget.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import kotlinx.android.synthetic.main.activity_withdraw.*
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 立即提现页面
 * */
class WithdrawActivity : BaseActivity() {

    private var mBalance: String = "0.0" //可提现余额
    /**
     * Written only in gotoWithdraw and read later by the minimum checks and the transfer calls.
     * Those calls therefore send the amount as it was at submit time, even if the field is edited
     * while the bind check is running.
     */
    private var mInputValue: String = "0.0" //输入的金额
    /**
     * Changed only by the radio group listener, so it stays 1 until another button is checked. It
     * is sent as the "type" of the bind check and picks which withdraw method runs afterwards.
     */
    private var mSelectType: Int = 1 //要提现切换到的钱包类型(1微信/2支付宝)
    /**
     * Checked only after the bind check succeeds. For example, 0.2 is rejected here because 0.2 <
     * 0.3, while the same 0.2 passes the Alipay minimum.
     */
    private var withdrawMinWX = 0.3 //最低提现金额 微信
    /**
     * Alipay's lower limit, used in doAliWithdraw. For example, 0.05 is rejected and 0.1 itself is
     * accepted, because the test is strictly less-than.
     */
    private var withdrawMinAP = 0.1 //最低提现金额 支付宝
    companion object {
        /**
         * The caller must put the balance under this key as a String extra, because it is read
         * with getStringExtra. If the extra is missing, mBalance keeps "0.0".
         */
        const val KEY_BALANCE = "可提现余额"
    }

    /**
     * setContentView must run before bindData, because the synthetic view properties used there
     * resolve against this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        // Makes the status bar image-transparent and switches it to light mode so dark icons show
        // over the layout.
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        bindData()
    }

    /**
     * 绑定数据
     * */
    private fun bindData() {
        // With no extra, the balance stays "0.0", so the watcher rewrites any positive amount to
        // "0.0".
        mBalance = intent.getStringExtra(KEY_BALANCE) ?: mBalance

        // The toolbar views are looked up with null-safe calls, so a layout without them only
        // skips these three lines.
        findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { finish() }
        findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "立即提现"

        // Only afterTextChanged does any work. The other two callbacks exist because TextWatcher
        // requires them.
        et_withdraw_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An emptied field is skipped, so the user can clear the input without it being
                // refilled.
                if (s != null && s.toString().isNotEmpty()) {
                    // Replacing the text re-enters afterTextChanged, and the loop stops there
                    // because the balance is never greater than itself. For example, with a
                    // balance of "12.50", typing "20" rewrites the field to "12.50" and the second
                    // pass leaves it alone. A lone "." is no number yet and is left as typed.
                    if ((s.toString().toDoubleOrNull() ?: 0.0) > mBalance.toDouble()) {
                        et_withdraw_input.setText(mBalance)
                    }
                }
            }

            // Left empty on purpose. All clamping happens after the change.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // Shows the same string that the watcher and gotoWithdraw compare against, with no
        // reformatting.
        tv_withdraw_balance.text = mBalance
        // Fills in the exact balance. The watcher sees a value equal to the balance, not greater,
        // so it leaves the field alone.
        tv_withdraw_all.onClick {
            et_withdraw_input.setText(mBalance)
        }
        // Only the WeChat and Alipay button ids change the type. Any other id leaves the previous
        // value in place.
        rg_withdraw_type.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_withdraw_wechat -> {
                    mSelectType = 1
                }
                R.id.rb_withdraw_alipay -> {
                    mSelectType = 2
                }
            }
        }
        // The only entry point to the withdraw flow on this screen.
        tv_withdraw_submit.onClick { gotoWithdraw() }
    }

    /**
     * 开始提现
     * */
    private fun gotoWithdraw() {
        // Snapshots the field into mInputValue, which every later step of the flow reads.
        mInputValue = et_withdraw_input.text.toString()
        // Empty text, or a lone "." left by the watcher, fails to parse and stops the flow here
        // with a prompt.
        if (mInputValue.toDoubleOrNull() == null) {
            showMsg("请输入提现余额")
            return
        }
        // An amount equal to the balance passes. For example, a balance of 12.50 with an input of
        // 12.50 goes on to the bind check.
        if (mBalance.toDouble() < mInputValue.toDouble()) {
            showMsg("可提现余额不足！")
            return
        }
        // No minimum is checked yet. That check waits until the bind check succeeds and is done
        // per account type.
        requestIsBoundAPI(mSelectType)
    }

    /**
     * 发起微信提现
     */
    fun doWeChatWithdraw(isSucceed: Boolean) {
        // When false, the user is offered a non-cancelable dialog leading to the WeChat bind
        // screen. When true, the method goes straight to the minimum and password steps.
        if (!isSucceed) {
            HintDialog.Builder(this)
                .addContent("未绑定微信提现账号，是否现在去绑定？")
                .addLeftButton("放弃") {
                    it.dismiss()
                }
                .addRightButton("去绑定") {
                    // The bind screen opens only when the network is available. The dialog is
                    // dismissed either way by the following line.
                    if (!NetworkHelper.isNetworkAvailable(this@WithdrawActivity)) {
                        ToastHelper.showNoNetwork(this@WithdrawActivity)
                    } else {
                        // Tells AccountBindActivity which account to bind by passing
                        // BIND_TYPE_WE_CHAT under BIND_TYPE_KEY.
                        AnkoInternals.internalStartActivity(
                            this@WithdrawActivity,
                            AccountBindActivity::class.java,
                            arrayOf(AccountBindFragment.BIND_TYPE_KEY to AccountBindFragment.BIND_TYPE_WE_CHAT)
                        )
                    }
                    it.dismiss()
                }
                .addCancelable(false)
                .addCanceledOnTouchOutside(false)
                .show()
        } else {
            if (mInputValue.toDouble() < withdrawMinWX) {
                showMsg("请输入至少 ${DoubleHelper.D2String(withdrawMinWX)} 元提现金额！")
            } else {
                // Once the password is entered, the transfer request is sent. It takes the token
                // stored under "token" in SharedPreferences (default ""), plus the snapshotted
                // amount and the dialog itself so that success can close it.
                PayDialog.Builder(this)
                    .addInputFinishListener { _, pwd, payDialog ->
                        requestWithdrawWeChatAPI(
                            SharedPreferencesUtils.getParam(baseContext, "token", "").toString(),
                            mInputValue,
                            pwd,
                            payDialog
                        )
                    }.show()
            }
        }
    }

    /**
     * 发起支付宝提现
     */
    fun doAliWithdraw(isSucceed: Boolean) {
        // Same as the WeChat path, but it offers the Alipay bind screen and uses the Alipay
        // minimum.
        if (!isSucceed) {
            HintDialog.Builder(this)
                .addContent("未绑定支付宝提现账号，是否现在去绑定？")
                .addLeftButton("放弃") {
                    it.dismiss()
                }
                .addRightButton("去绑定") {
                    // As in the WeChat prompt, the bind screen opens only when online, and the
                    // dialog is closed in both cases.
                    if (!NetworkHelper.isNetworkAvailable(this@WithdrawActivity)) {
                        ToastHelper.showNoNetwork(this@WithdrawActivity)
                    } else {
                        AnkoInternals.internalStartActivity(
                            this@WithdrawActivity,
                            AccountBindActivity::class.java,
                            arrayOf(AccountBindFragment.BIND_TYPE_KEY to AccountBindFragment.BIND_TYPE_ALI_PAY)
                        )
                    }
                    it.dismiss()
                }
                .addCancelable(false)
                .addCanceledOnTouchOutside(false)
                .show()
        } else {
            // For example, an input of 0.05 is below 0.1, so the message is shown and no password
            // dialog opens.
            if (mInputValue.toDouble() < withdrawMinAP) {
                showMsg("请输入至少 ${DoubleHelper.D2String(withdrawMinAP)} 元提现金额！")
            } else {
                // Hands the entered password, the token from SharedPreferences and the snapshotted
                // amount to the Alipay transfer request.
                PayDialog.Builder(this)
                    .addInputFinishListener { _, pwd, payDialog ->
                        requestWithdrawAliPayAPI(
                            SharedPreferencesUtils.getParam(baseContext, "token", "").toString(),
                            mInputValue,
                            pwd,
                            payDialog
                        )
                    }.show()
            }
        }
    }

    /**
     * Shows the message of any failed request that BaseActivity reports through this hook. A null
     * message is passed straight to showMsg.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
    }

    /**
     * Runs after onCreate and again on every return to the screen, for example after
     * BalancePayPwSettingActivity closes. The password check is therefore repeated each time.
     */
    override fun onResume() {
        super.onResume()
        requestIsSettingPwdAPI()
    }

    /**
     * 查询账号是否绑定
     * return
     * type 账号类型 1.微信 2.支付宝
     * */
    private fun requestIsBoundAPI(
        type: Int
    ) {
        // The token here comes from AccountHelper, unlike the transfer calls, which read it from
        // SharedPreferences. The type goes out as "1" or "2".
        val params = arrayOf(
            "token" to AccountHelper.getToken(this),
            "type" to type.toString()
        )
        // If obtainContext() returns null, no request is sent and no waiting layer is shown.
        // Inside run, "this" is the returned context.
        obtainContext()?.run {
            val url = "/installmasterwithdrawalsrecords/isBound0penIdOrAlipayPayeeAccount"
            // The waiting layer is dismissed directly in the 500 and 0 branches below. The other
            // outcomes go through onRequestFailedLoading.
            WaitingLayerUtils.waitingShow(this)
            // Copies each name/value pair into the query parameters of the GET request.
            val rps = RequestParams().apply { params.forEach { put(it.first, it.second) } }
            HttpUtil.get(REQUEST_HOST + url, rps, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseString: String?) {
                    super.onSuccess(statusCode, responseString)
                    // A null or empty body is reported as str_data_null and stops the handler
                    // before any parsing.
                    if (responseString.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_data_null),
                            true
                        )
                        return
                    }
                    Log.e(url, responseString)
                    // The raw body is cached under the endpoint path before it is parsed, so
                    // malformed bodies are cached too.
                    cacheAPI(this, url, responseString)
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel = try { Gson().fromJson(responseString, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Lazy, so the body is parsed a second time as IsBoundModel only when the
                    // success branch reads data.
                    val isBoundModel by lazy { Gson().fromJson(responseString, IsBoundModel::class.java) }
                    // Outcomes are as follows. No model gives a data error that includes the body.
                    // Code 401 reports the failure and calls onTokenLose. Code 500 dismisses the
                    // waiting layer and calls on500Error with -1. Code 0 is success. Any other
                    // code is reported together with that code.
                    when (responseModel) {
                        null -> onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_data_error) + responseString,
                            true
                        )
                        else -> when (responseModel.code) {
                            401 -> {
                                // The context is checked again when the callback arrives, and this
                                // branch stops if it is now null.
                                obtainContext() ?: return
                                onRequestFailedLoading(
                                    this@WithdrawActivity,
                                    url,
                                    responseModel.msg,
                                    true,
                                    responseModel.code
                                )
                                onTokenLose() //Token失效
                            }
                            500 -> {
                                obtainContext() ?: return
                                WaitingLayerUtils.waitingDismiss()
                                on500Error(url, responseModel.msg, -1)
                            }
                            0 -> {
                                obtainContext() ?: return
                                //请求成功
                                WaitingLayerUtils.waitingDismiss()
                                // A data value of 0 means the account is not bound: a message is
                                // shown and the matching bind screen opens. Any other value
                                // continues the withdraw.
                                if (isBoundModel.data == 0) {
                                    showMsg("请先绑定${if (type == 1) "微信" else "支付宝"}账户")
                                    if (!NetworkHelper.isNetworkAvailable(this@WithdrawActivity)) {
                                        ToastHelper.showNoNetwork(this@WithdrawActivity)
                                    } else {
                                        AnkoInternals.internalStartActivity(
                                            this@WithdrawActivity,
                                            AccountBindActivity::class.java,
                                            arrayOf(AccountBindFragment.BIND_TYPE_KEY to if (type == 1) AccountBindFragment.BIND_TYPE_WE_CHAT else AccountBindFragment.BIND_TYPE_ALI_PAY)
                                        )
                                    }
                                } else {
                                    // A type other than 1 or 2 matches neither branch, so nothing
                                    // further happens.
                                    when (type) {
                                        // Passing true skips the bind prompt and goes straight to
                                        // the minimum check and the password dialog.
                                        1 -> doWeChatWithdraw(true)
                                        2 -> doAliWithdraw(true)
                                    }
                                }
                            }
                            else -> onRequestFailedLoading(
                                this@WithdrawActivity,
                                url,
                                responseModel.msg,
                                true,
                                responseModel.code
                            )
                        }
                    }
                }

                // A transport failure is reported as no network or no server response, depending
                // on whether the device is online now.
                override fun onFailure(
                    throwable: Throwable,
                    responseString: String?
                ) {
                    super.onFailure(throwable, responseString)
                    // Logs the failure body, or an empty string when there is none.
                    Log.e("onFailure", responseString ?: "")
                    // 判断网络状态
                    if (!NetworkHelper.isNetworkAvailable(this@run)) {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_no_network)
                        )
                    } else {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_server_no_response)
                        )
                    }
                }
            })
        }
    }

    /**
     * 支付宝提现接口
     */
    private fun requestWithdrawAliPayAPI(
        token: String,
        amount: String,
        balancePassword: String,
        payDialog: PayDialog
    ) {
        // The amount is sent as the raw typed text, for example "12.5" exactly as entered. The
        // password is the one collected by PayDialog.
        val params = arrayOf(
            "token" to token,
            "type" to "2", //账户类型,1为微信,2为支付宝
            "amount" to amount,
            "balancePassword" to balancePassword
        )
        obtainContext()?.run {
            // The same endpoint serves both account types. Only the "type" parameter tells them
            // apart.
            val url = "/installmasterwithdrawalsrecords/installMasterTransfers"
            WaitingLayerUtils.waitingShow(this)
            val rps = RequestParams().apply { params.forEach { put(it.first, it.second) } }
            // Sent as a POST, unlike the two GET checks, with the same response handling.
            HttpUtil.post(REQUEST_HOST + url, rps, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseString: String?) {
                    super.onSuccess(statusCode, responseString)
                    if (responseString.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_data_null),
                            true
                        )
                        return
                    }
                    Log.e(url, responseString)
                    cacheAPI(this, url, responseString)
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel = try { Gson().fromJson(responseString, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Same code dispatch as the bind check. Only code 0 closes the password
                    // dialog.
                    when (responseModel) {
                        null -> onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_data_error) + responseString,
                            true
                        )
                        else -> when (responseModel.code) {
                            401 -> {
                                obtainContext() ?: return
                                onRequestFailedLoading(
                                    this@WithdrawActivity,
                                    url,
                                    responseModel.msg,
                                    true,
                                    responseModel.code
                                )
                                onTokenLose() //Token失效
                            }
                            500 -> {
                                obtainContext() ?: return
                                WaitingLayerUtils.waitingDismiss()
                                on500Error(url, responseModel.msg, -1)
                            }
                            0 -> {
                                obtainContext() ?: return
                                //请求成功
                                WaitingLayerUtils.waitingDismiss()
                                // The password dialog is closed first, then the success dialog is
                                // shown. The activity itself is not finished here.
                                payDialog.dismiss()
                                WithdrawDialog.Builder(this@WithdrawActivity).show()
                            }
                            else -> onRequestFailedLoading(
                                this@WithdrawActivity,
                                url,
                                responseModel.msg,
                                true,
                                responseModel.code
                            )
                        }
                    }
                }

                // Failures do not touch payDialog, so the password dialog stays open behind the
                // reported error.
                override fun onFailure(
                    throwable: Throwable,
                    responseString: String?
                ) {
                    super.onFailure(throwable, responseString)
                    // 判断网络状态
                    if (!NetworkHelper.isNetworkAvailable(this@run)) {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_no_network)
                        )
                    } else {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_server_no_response)
                        )
                    }
                }
            })
        }
    }

    /**
     * 微信提现接口
     */
    private fun requestWithdrawWeChatAPI(
        token: String,
        amount: String,
        balancePassword: String,
        payDialog: PayDialog
    ) {
        // Identical to the Alipay request except that the type is "1".
        val params = arrayOf(
            "token" to token,
            "type" to "1", //账户类型,1为微信,2为支付宝
            "amount" to amount,
            "balancePassword" to balancePassword
        )
        obtainContext()?.run {
            val url = "/installmasterwithdrawalsrecords/installMasterTransfers"
            WaitingLayerUtils.waitingShow(this)
            val rps = RequestParams().apply { params.forEach { put(it.first, it.second) } }
            // On code 0, this path closes the screen after the success dialog. The other codes
            // behave as in the Alipay request.
            HttpUtil.post(REQUEST_HOST + url, rps, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseString: String?) {
                    super.onSuccess(statusCode, responseString)
                    if (responseString.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_data_null),
                            true
                        )
                        return
                    }
                    Log.e(url, responseString)
                    cacheAPI(this, url, responseString)
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel = try { Gson().fromJson(responseString, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    when (responseModel) {
                        null -> onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_data_error) + responseString,
                            true
                        )
                        else -> when (responseModel.code) {
                            401 -> {
                                obtainContext() ?: return
                                onRequestFailedLoading(
                                    this@WithdrawActivity,
                                    url,
                                    responseModel.msg,
                                    true,
                                    responseModel.code
                                )
                                onTokenLose() //Token失效
                            }
                            500 -> {
                                obtainContext() ?: return
                                WaitingLayerUtils.waitingDismiss()
                                on500Error(url, responseModel.msg, -1)
                            }
                            0 -> {
                                obtainContext() ?: return
                                //请求成功
                                WaitingLayerUtils.waitingDismiss()
                                payDialog.dismiss()
                                // Created rather than shown through the builder, so that a dismiss
                                // listener can be attached.
                                val dialog = WithdrawDialog.Builder(this@WithdrawActivity).create()
                                dialog.show()
                                // Closing the success dialog finishes the activity and returns to
                                // the previous screen.
                                dialog.setOnDismissListener {
                                    finish()
                                }
                            }
                            else -> onRequestFailedLoading(
                                this@WithdrawActivity,
                                url,
                                responseModel.msg,
                                true,
                                responseModel.code
                            )
                        }
                    }
                }

                override fun onFailure(
                    throwable: Throwable,
                    responseString: String?
                ) {
                    super.onFailure(throwable, responseString)
                    // 判断网络状态
                    if (!NetworkHelper.isNetworkAvailable(this@run)) {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_no_network)
                        )
                    } else {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_server_no_response)
                        )
                    }
                }
            })
        }
    }

    /**
     * 提现设置密码接口
     */
    private fun requestIsSettingPwdAPI() {
        // Only the token is needed to ask whether a balance password exists.
        val params = arrayOf(
            "token" to AccountHelper.getToken(this)
        )
        obtainContext()?.run {
            val url = "/installmasterwithdrawalsrecords/isBoundBalancePassword"
            WaitingLayerUtils.waitingShow(this)
            val rps = RequestParams().apply { params.forEach { put(it.first, it.second) } }
            // A GET request parsed like the others. The answer is read through HasPwdModel below.
            HttpUtil.get(REQUEST_HOST + url, rps, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseString: String?) {
                    super.onSuccess(statusCode, responseString)
                    if (responseString.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_data_null),
                            true
                        )
                        return
                    }
                    Log.e(url, responseString)
                    cacheAPI(this, url, responseString)
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel = try { Gson().fromJson(responseString, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Lazy, so the HasPwdModel parse only happens when code 0 reads data.
                    val hasPwdModel by lazy { Gson().fromJson(responseString, HasPwdModel::class.java) }
                    when (responseModel) {
                        null -> onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_data_error) + responseString,
                            true
                        )
                        else -> when (responseModel.code) {
                            401 -> {
                                obtainContext() ?: return
                                onRequestFailedLoading(
                                    this@WithdrawActivity,
                                    url,
                                    responseModel.msg,
                                    true,
                                    responseModel.code
                                )
                                onTokenLose() //Token失效
                            }
                            500 -> {
                                obtainContext() ?: return
                                WaitingLayerUtils.waitingDismiss()
                                on500Error(url, responseModel.msg, -1)
                            }
                            0 -> {
                                obtainContext() ?: return
                                //请求成功
                                WaitingLayerUtils.waitingDismiss()
                                // A false value means no password is set. A non-cancelable dialog
                                // then offers either to set one or to leave. When data is true,
                                // nothing is shown.
                                if (!hasPwdModel.data) {
                                    HintDialog.Builder(
                                        this@WithdrawActivity,
                                        ContextCompat.getColor(baseContext, R.color.startup_color)
                                    )
                                        .addTitle("提示")
                                        .addContent("使用余额功能需要设置支付密码")
                                        .addCancelable(false)
                                        .addCanceledOnTouchOutside(false)
                                        .addRightButton("去设置") {
                                            // The settings screen opens only when online. This
                                            // button does not dismiss the hint dialog.
                                            if (!NetworkHelper.isNetworkAvailable(this@WithdrawActivity)) {
                                                ToastHelper.showNoNetwork(this@WithdrawActivity)
                                            } else {
                                                AnkoInternals.internalStartActivity(
                                                    this@WithdrawActivity,
                                                    BalancePayPwSettingActivity::class.java,
                                                    arrayOf()
                                                )
                                            }
                                        }
                                        .addLeftButton("取消") {
                                            // Declining leaves the whole screen, so a withdrawal
                                            // cannot proceed without a password.
                                            finish()
                                        }
                                        .show()
                                }
                            }
                            else -> onRequestFailedLoading(
                                this@WithdrawActivity,
                                url,
                                responseModel.msg,
                                true,
                                responseModel.code
                            )
                        }
                    }
                }

                // Handled like the other requests: the message depends on current connectivity and
                // the body is logged first.
                override fun onFailure(
                    throwable: Throwable,
                    responseString: String?
                ) {
                    super.onFailure(throwable, responseString)
                    // The body is logged, with an empty string standing in when it is null.
                    Log.e("onFailure", responseString ?: "")
                    // 判断网络状态
                    if (!NetworkHelper.isNetworkAvailable(this@run)) {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_no_network)
                        )
                    } else {
                        onRequestFailedLoading(
                            this@WithdrawActivity,
                            url,
                            getString(R.string.str_server_no_response)
                        )
                    }
                }
            })
        }
    }
}
