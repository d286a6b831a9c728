/*
 * Shows one repair bill's detail screen by choosing one of six status fragments and placing it in
 * the layout's content container. Intent extras supply the status name, origin, bill id and order
 * type. When no status name arrives, a POST to the detail endpoint fetches orderStatus, which is
 * turned into a status name and fed back into the same routing. The fragment manager is created in
 * bindData before any routing, and onBackPressed uses it to pop fragments or finish.
 */
package com.quaritix.gphfix.main.bill.detail

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.bill.detail.fragment.BillAcceptanceNewFragment
import com.quaritix.gphfix.main.bill.detail.fragment.BillClosedFragment
import com.quaritix.gphfix.main.bill.detail.fragment.BillDefineFragment
import com.quaritix.gphfix.main.bill.detail.fragment.BillFinishedFragment
import com.quaritix.gphfix.main.bill.detail.fragment.BillInServiceFragment
import com.quaritix.gphfix.main.bill.detail.fragment.BillRobFragment
import com.quaritix.gphfix.model.FixBillModel
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.quaritix.reslib.R as ResR

class BillDetailActivity : BaseActivity() {

    /**
     * Status names that getFragmentByType compares against and that requestBillTypeAPI produces
     * from orderStatus; KEY_TYPE equals KEY_BILL_TYPE, so both read the same extra.
     */
    companion object {
        const val KEY_BILL_TYPE = "billType"
        const val KEY_TYPE = KEY_BILL_TYPE
        const val KEY_BILL_FROM = "FROM"
        const val KEY_BILL_ID = "billId"
        const val TYPE_ALL = "全部"
        const val TYPE_ROB = "抢单"
        const val TYPE_DEFINE = "待确定"
        const val TYPE_IN_SERVICE = "服务中"
        const val TYPE_ACCEPTANCE = "待验收"
        const val TYPE_FINISHED = "已完成"
        const val TYPE_CLOSED = "已关闭"
    }

    /**
     * Origin code passed only to BillRobFragment; it is 0 when the extra is absent.
     */
    private var from = 0
    private var gphFragmentManager: GPHFragmentManager? = null
    /**
     * Selects the fragment; empty means the status must be fetched before anything is shown.
     */
    private var type = ""

    /**
     * billId is sent as orderNo and billType as type in the detail request, and both are passed to
     * every fragment.
     */
    private var billId = ""
    private var billType = ""

    /**
     * Null until bindData has run inside onCreate.
     */
    fun getGPHFragmentManager(): GPHFragmentManager? = gphFragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        StatusBarUtil.setImgTransparent(this)
        // 设置时间、电池、电量等颜色
        StatusBarColorUtils.setStatusBarLightMode(window)
        // Must follow setContentView, because the manager targets R.id.fl_content in that layout.
        bindData()
    }

    private fun bindData() {
        // Without the extra, type stays empty, which sends openBillFragment down the API path.
        type = intent.getStringExtra(KEY_TYPE) ?: type
        from = intent.getIntExtra(KEY_BILL_FROM, 0)
        billId = intent.getStringExtra(KEY_BILL_ID) ?: ""
        billType = intent.getStringExtra("orderType") ?: ""
        // Created before openBillFragment, whose safe call on the manager would otherwise open
        // nothing.
        gphFragmentManager = GPHFragmentManager(supportFragmentManager, R.id.fl_content)
        this.openBillFragment()
    }

    /**
     * Any unlisted name, including an empty one, falls back to BillRobFragment, so a fragment is
     * always returned.
     */
    private fun getFragmentByType(type: String): Fragment {
        return when (type) {
            TYPE_ROB -> BillRobFragment.newInstance(billId, billType, from)
            TYPE_DEFINE -> BillDefineFragment.newInstance(billId, billType)
            TYPE_IN_SERVICE -> BillInServiceFragment.newInstance(billId, billType)
            TYPE_ACCEPTANCE -> BillAcceptanceNewFragment.newInstance(billId, billType)
            TYPE_FINISHED -> BillFinishedFragment.newInstance(billId, billType)
            TYPE_CLOSED -> BillClosedFragment.newInstance(billId, billType)
            else -> BillRobFragment.newInstance(billId, billType, from)
        }
    }

    /**
     * Runs at most twice: from bindData and, when type was empty, from the success callback after
     * type is set to a non-empty name, so the second call cannot request again.
     */
    private fun openBillFragment() {
        if (type.isEmpty()) {
            requestBillTypeAPI()
        } else {
            gphFragmentManager?.openFragment(getFragmentByType(type))
        }
    }

    /**
     * Pops while more than one fragment is stacked; with one, or with no manager, the activity
     * closes instead of leaving an empty container.
     */
    override fun onBackPressed() {
        val bm = gphFragmentManager
        if (bm == null) {
            justFinish()
        } else {
            if (bm.count > 1) {
                bm.backFragment()
            } else {
                justFinish()
            }
        }
    }

    /**
     * The screen cannot show a bill without its status, so any reported failure shows msg and
     * closes the activity.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
        justFinish()
    }

    /**
     * 没有传入type时，在详情页请求API获取订单状态
     */
    private fun requestBillTypeAPI() {
        val api = "/installmasterorder/detail"
        val params = mapOf(
            "token" to AccountHelper.getToken(this),
            "orderNo" to billId,
            "type" to billType)
        // Without a context it returns before the waiting layer is shown, so no request is sent.
        val context = obtainContext() ?: return
        WaitingLayerUtils.waitingShow(context)
        val requestParams = RequestParams()
        for ((key, value) in params) {
            requestParams.put(key, value)
        }
        HttpUtil.post(REQUEST_HOST + api, requestParams, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (content.isNullOrEmpty()) {
                    onRequestFailedLoading(api, context.getString(ResR.string.str_data_null), true)
                    return
                }
                Log.e(api, content)
                this.cacheAPI(api, content)
                // The same body is parsed twice: ResponseModel supplies code and msg, and
                // FixBillModel supplies data. A body that is not JSON, such as a proxy's error
                // page, parses to null.
                val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // Being lazy, FixBillModel is parsed only when fixBill is first read, after every
                // code check has passed, that is, only for code 0.
                val fixBill by lazy { Gson().fromJson(content, FixBillModel::class.java) }
                if (model == null) {
                    onRequestFailedLoading(api, context.getString(ResR.string.str_data_error) + content, true)
                    return
                }
                // A 401 is reported and then onTokenLose runs; if the context is gone, nothing is
                // handled.
                if (model.code == 401) {
                    if (obtainContext() == null) {
                        return
                    }
                    onRequestFailedLoading(api, model.msg, true, model.code)
                    onTokenLose()
                    return
                }
                // A 500 dismisses the waiting layer here before on500Error, whereas the other
                // error paths leave that to onRequestFailedLoading.
                if (model.code == 500) {
                    if (obtainContext() == null) {
                        return
                    }
                    WaitingLayerUtils.waitingDismiss()
                    on500Error(api, model.msg, -1)
                    return
                }
                // Any other non-zero code, for example 2, is reported with the server's msg.
                if (model.code != 0) {
                    onRequestFailedLoading(api, model.msg, true, model.code)
                    return
                }
                // The response arrives asynchronously, so the context is checked again before
                // touching the UI.
                if (obtainContext() == null) {
                    return
                }
                WaitingLayerUtils.waitingDismiss()

                val statusCode = fixBill.data?.orderStatus

                // Maps orderStatus to the status name, for example 3 opens the acceptance
                // fragment. A null or unlisted orderStatus falls back to the rob fragment, as an
                // unrecognised status name does in getFragmentByType.
                val status: String = when (statusCode) {
                    0 -> TYPE_ROB
                    1 -> TYPE_DEFINE
                    2 -> TYPE_IN_SERVICE
                    3 -> TYPE_ACCEPTANCE
                    4 -> TYPE_FINISHED
                    5 -> TYPE_CLOSED
                    else -> TYPE_ROB
                }
                // Setting type first makes the next openBillFragment call take its else branch,
                // for example orderStatus 2 becomes TYPE_IN_SERVICE and opens
                // BillInServiceFragment.
                type = status
                this@BillDetailActivity.openBillFragment()
            }

            // Connectivity is checked when the failure arrives, to tell a missing network apart
            // from a server that did not answer.
            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(api, context.getString(ResR.string.str_no_network), true)
                    return
                }
                onRequestFailedLoading(api, context.getString(ResR.string.str_server_no_response), true)
            }
        })
    }
}
