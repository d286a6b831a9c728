/*
 * Shows one bill's details and lets the user grab it by posting a typed price, or refuse it when
 * the screen was opened with from equal to 1. newInstance packs the id, type and source into
 * arguments, and initData reads them back. bindData wires the toolbar, the list, pull-to-refresh
 * and the submit button, then calls refreshPage, which clears the list and requests the bill
 * detail. On success the parsed model goes into mBillDetailModel and four single-row sub-adapters
 * are appended; they all read that shared model when they bind. The offer row's text watcher keeps
 * mPrice current for submit, and the three request methods share one response-handling sequence.
 */
package com.quaritix.gphfix.main.bill.detail.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.addTextChangedListener
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.GPHDelegateAdapter
import com.quaritix.gphfix.base.IMultipleStatusPage
import com.quaritix.gphfix.im.IMChatActivity
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.model.FixBillModel
import com.quaritix.gphfix.utils.BindHelper
import com.quaritix.gphfix.utils.SystemHelper
import com.quaritix.gphfix.widget.MapDialog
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
import kotlinx.android.synthetic.main.fragment_bill_detail.*
import kotlinx.android.synthetic.main.item_bill_contacts.view.*
import kotlinx.android.synthetic.main.item_bill_detail.view.*
import kotlinx.android.synthetic.main.item_bill_offer.view.*
import kotlinx.android.synthetic.main.item_bill_pic.view.*
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Implements the page-status callbacks (refreshPage, pageLoadFailed, pageLoadSucceed,
 * onRequestFailed) so that load results end the pull-to-refresh and build or skip the rows.
 */
class BillRobFragment : BaseFragment(), IMultipleStatusPage {
    /**
     * Null until bindData creates it, so the ?. calls on it before then do nothing.
     */
    private var mDelegateAdapter: DelegateAdapter? = null

    var mBillId = "" //账单id
    var mBillType = "" //账单类型
    /**
     * Rewritten on every edit of the offer field and posted as typed: "120.5" is sent as that
     * exact string.
     */
    var mPrice = "" //报价
    /**
     * Kept so the next bind of the offer row can detach the previous watcher before it adds a new
     * one.
     */
    private var mPriceWatcher: TextWatcher? = null //报价输入框上的监听
    /**
     * Defaults to 0 when the argument is absent, which hides the refuse action.
     */
    private var mFrom = 0 //抢单来源，为1时显示拒绝按钮
    /**
     * Stays null until a detail request succeeds; while it is null, every row's bind callback
     * binds nothing beyond the base adapter.
     */
    var mBillDetailModel: FixBillModel? = null //账单数据

    override fun bindLayoutRes() = R.layout.fragment_bill_detail

    /**
     * Missing argument keys fall back to "" and 0. Without any arguments the fields stay empty and
     * the screen backs out.
     */
    override fun initData() {
        arguments?.let {
            mBillId = it.getString("billId", "")
            mBillType = it.getString("billType", "")
            mFrom = it.getInt("抢单", 0)
        } ?: activity?.onBackPressed()
    }

    /**
     * Toolbar setup runs before the early return below, so the title and back button work even
     * when the list cannot be built.
     */
    override fun bindData() {
        view?.findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }
        view?.findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "订单详情"
        // The refuse button is added only for source 1, matching the key written by newInstance.
        if (mFrom == 1) {
            view!!.findViewById<TextView>(R.id.tv_tool_bar_right).apply {
                visibility = View.VISIBLE
                text = "拒绝"
                setOnClickListener {
                    // The dialog is not cancelable, so only its two buttons close it. Confirm
                    // sends the refuse request and closes at once, without waiting for the reply.
                    HintDialog.Builder(activity!!, ContextCompat.getColor(activity!!, R.color.black))
                        .addTitle("提示")
                        .addContent("确认拒绝订单")
                        .addRightButton("确定") {
                            refuseAppointOrderAPI(mBillId)
                            it.dismiss()
                        }.addLeftButton("取消") {
                            it.dismiss()
                        }
                        .addCancelable(false)
                        .show()
                }
            }
        }

        tv_bill_detail_submit.apply {
            text = "提 交"
        }
        // With no activity the method returns here, so the list, refresh and submit are never
        // wired and no load starts.
        val vLayoutManager = activity?.let { VirtualLayoutManager(it) } ?: return
        rv_bill_detail.layoutManager = vLayoutManager
        // This private pool keeps at most one recycled view per type, since each sub-adapter below
        // always holds exactly one row.
        val viewPool = RecyclerView.RecycledViewPool()
        rv_bill_detail.setRecycledViewPool(viewPool)
        viewPool.setMaxRecycledViews(VIEW_TYPE_DETAIL, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_IMG, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_CONTACT, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_TOTAL, 1)
        mDelegateAdapter = DelegateAdapter(vLayoutManager)
        rv_bill_detail.adapter = mDelegateAdapter
        // A pull reruns the whole load, which rebuilds all four rows from a fresh detail response.
        srl_bill_detail.setOnRefreshListener {
            refreshPage()
        }
        // Only an empty price is rejected. A price of just spaces is not empty and is sent.
        tv_bill_detail_submit.onClick {
            when {
                mPrice.isEmpty() -> showMsg("请填写价格后提交！")
                else -> {
                    requestRobAPI(mBillId, mPrice)
                }
            }
        }
        // Starts the first load once the list and adapter exist.
        refreshPage()
    }

    /**
     * Submit stays hidden until onPageLoaded shows it again. The offline check comes before the
     * clear, so with no network the old rows remain and the refresh ends as failed.
     */
    override fun refreshPage() {
        tv_bill_detail_submit.visibility = View.GONE
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        // Every successful load appends four new sub-adapters, so clearing first keeps a refresh
        // from stacking duplicate rows.
        mDelegateAdapter?.clear()
        // Resets the refresh layout's no-more-data state before each new load.
        srl_bill_detail.setNoMoreData(false)
        loadPage()
    }

    /**
     * A null or empty message ends the refresh as failed without showing a toast.
     */
    override fun pageLoadFailed(errorMsg: String?) {
        errorMsg?.run {
            if (isNotEmpty()) {
                showMsg(errorMsg)
            }
        }
        srl_bill_detail.finishRefresh(false)
    }

    /**
     * The refresh is marked successful before the rows are built from mBillDetailModel.
     */
    override fun pageLoadSucceed() {
        srl_bill_detail.finishRefresh(true)
        onPageLoaded()
    }

    /**
     * Sends request failures reported through the page interface down the same failure path; the
     * url and code are not used here.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    /**
     * The page is built from a single request: the bill detail.
     */
    private fun loadPage() {
        requestBillDetailAPI(mBillId)
    }

    /**
     * The order of the adds sets the row order from top to bottom. Submit appears only after all
     * four rows are in place.
     */
    private fun onPageLoaded() {
        bindDetailView()
        bindImgView()
        bindContactView()
        bindTotalView()
        tv_bill_detail_submit.visibility = View.VISIBLE
    }

    private fun bindDetailView() {
        // Each section is its own one-item sub-adapter with a distinct view type, laid out
        // linearly by the shared VirtualLayoutManager.
        val adapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_detail,
            1,
            VIEW_TYPE_DETAIL
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                mBillDetailModel?.data?.apply {
                    // Overwrites the model's type with the one passed in arguments, so BindHelper
                    // formats the row by the type this screen was opened with.
                    type = mBillType
                    BindHelper.bindBillDetail(holder, this)
                    // Opens a map dialog at the bill's stored longitude and latitude.
                    holder.itemView.iv_bill_detail_location.onClick {
                        MapDialog.Builder(
                            activity!!,
                            longitude,
                            latitude
                        ).create().show()
                    }
                }
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
    }

    private fun bindImgView() {
        val adapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_pic,
            1,
            VIEW_TYPE_IMG
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                mBillDetailModel?.data?.apply {
                    // When the bill has no before-construction images, neither the images nor the
                    // title are bound, and the layout's defaults stay.
                    beforeConstructionImg?.let {
                        BindHelper.bindImgs(activity, holder, it)
                        holder.itemView.tv_bill_pic_title.text = "施工场地图和效果图"
                    }
                }
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
    }

    private fun bindContactView() {
        val adapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_contacts,
            1,
            VIEW_TYPE_CONTACT
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                mBillDetailModel?.data?.apply {
                    BindHelper.bindContact(holder, this)
                    holder.itemView.iv_bill_contacts_chat.onClick {
                        // Passed as intent extras to the chat screen: the Tencent user id as
                        // userId and the bill's userId as report_userId.
                        val params = arrayOf(
                            "userId" to tencentUserID,
                            "report_userId" to userId,
                            "imNickName" to nickName
                        )
                        // Network is checked at tap time, so going offline after the load still
                        // blocks opening the chat.
                        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                            showMsg(resources.getString(R.string.str_no_network))
                        } else {
                            AnkoInternals.internalStartActivity(
                                requireActivity(),
                                IMChatActivity::class.java,
                                params
                            )
                        }
                    }
                    holder.itemView.iv_bill_contacts_call.onClick {
                        // Dials the bill's contact number.
                        SystemHelper.callPhone(activity!!, contact)
                    }
                }
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
    }

    private fun bindTotalView() {
        val adapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_offer,
            1,
            VIEW_TYPE_TOTAL
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                mBillDetailModel?.data?.apply {
                    BindHelper.bindTotal(holder, this)
                    // A rebound row drops the listener of its earlier bind before taking a new one.
                    holder.itemView.et_bill_offer_input.removeTextChangedListener(mPriceWatcher)
                    // The core-ktx helper returns the watcher it added, and that watcher is stored
                    // for removal on the next bind. Clearing the field sets mPrice to "", which
                    // blocks submit.
                    mPriceWatcher = holder.itemView.et_bill_offer_input.addTextChangedListener(afterTextChanged = {
                        mPrice = it?.toString() ?: ""
                    })
                }
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
    }

    /**
     * Posts token, orderNo and type to the detail endpoint. It fills mBillDetailModel and finishes
     * the page load only when the server code is 0.
     */
    @SuppressLint("LogNotTimber")
    private fun requestBillDetailAPI(
        orderNO: String
    ) {
        val apiRequest = "/installmasterorder/detail"
        // Always true here, so the waiting layer is shown before the request, and the failure
        // helper is told to deal with it.
        val needLoadingLayerUtils = true
        val requestParams = arrayOf(
            "token" to AccountHelper.getToken(activity),
            "orderNo" to orderNO,
            "type" to mBillType
        )
        // If no context is available, no waiting layer is shown and no request is sent.
        obtainContext()?.run {
            if (needLoadingLayerUtils) {
                WaitingLayerUtils.waitingShow(this)
            }
            val asyncHttpResponseHandler = object : AsyncHttpResponseHandler() {
                // Checks run in this order: empty body, then unparseable body, then code 401, then
                // 500, then any other nonzero code, and finally success on 0. Each early exit
                // reports through onRequestFailedLoading, except 500, which goes to on500Error.
                override fun onSuccess(statusCode: Int, response: String?) {
                    super.onSuccess(statusCode, response)
                    if (response.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            getString(R.string.str_data_null),
                            needLoadingLayerUtils
                        )
                        return
                    }
                    // Logs the full response body at error level under the endpoint path.
                    Log.e(apiRequest, response)
                    // The body is cached before its code is checked, so 401, 500 and other error
                    // replies are cached as well.
                    cacheAPI(
                        this,
                        apiRequest,
                        response
                    )
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // The body is parsed a second time into the bill model, but because of lazy
                    // this happens only when the success branch reads it.
                    val billDetailModel by lazy { Gson().fromJson(response, FixBillModel::class.java) }
                    if (responseModel == null) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            (getString(R.string.str_data_error) + response),
                            needLoadingLayerUtils
                        )
                        return
                    }
                    if (responseModel.code == 401) {
                        // Rechecks the context, since the fragment may have detached while the
                        // request was in flight. If it has, the handler returns without touching
                        // the UI.
                        obtainContext() ?: return
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            responseModel.msg,
                            needLoadingLayerUtils,
                            responseModel.code
                        )
                        onTokenLose()
                        return
                    }
                    if (responseModel.code == 500) {
                        obtainContext() ?: return
                        if (needLoadingLayerUtils) {
                            // The 500 path dismisses the waiting layer itself, because on500Error
                            // is not given the flag.
                            WaitingLayerUtils.waitingDismiss()
                        }
                        on500Error(apiRequest, responseModel.msg, -1)
                        return
                    }
                    // Any code other than 0 is a failure. A code of 403, for example, reports the
                    // server's msg together with that code.
                    if (responseModel.code != 0) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            responseModel.msg,
                            needLoadingLayerUtils,
                            responseModel.code
                        )
                        return
                    }
                    obtainContext() ?: return
                    if (needLoadingLayerUtils) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    // The model is stored before pageLoadSucceed, because the bind callbacks
                    // created during onPageLoaded read it.
                    mBillDetailModel=billDetailModel
                    pageLoadSucceed()
                }

                // Transport failures are split into two messages by whether the device has a
                // network at that moment.
                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    if (!NetworkHelper.isNetworkAvailable(this@run)) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            getString(R.string.str_no_network),
                            needLoadingLayerUtils
                        )
                        return
                    }
                    onRequestFailedLoading(
                        this@BillRobFragment,
                        apiRequest,
                        getString(R.string.str_server_no_response),
                        needLoadingLayerUtils
                    )
                }
            }
            // Each name/value pair goes into the form params, which are posted to REQUEST_HOST
            // plus the endpoint path.
            HttpUtil.post(
                REQUEST_HOST + apiRequest,
                RequestParams().also {
                    requestParams.forEach { params ->
                        it.put(params.first, params.second)
                    }
                },
                asyncHttpResponseHandler
            )
        }
    }

    /**
     * Sends only token and orderNo, with no type. On code 0 it shows the server message and leaves
     * the screen.
     */
    @SuppressLint("LogNotTimber")
    private fun refuseAppointOrderAPI(
        orderNO: String
    ) {
        val apiRequest = "/installmasterorder/refuseAppointOrder"
        val needLoadingLayerUtils = true
        val requestParams = arrayOf(
            "token" to AccountHelper.getToken(activity),
            "orderNo" to orderNO
        )
        obtainContext()?.run {
            if (needLoadingLayerUtils) {
                WaitingLayerUtils.waitingShow(this)
            }
            val asyncHttpResponseHandler = object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, response: String?) {
                    super.onSuccess(statusCode, response)
                    if (response.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            getString(R.string.str_data_null),
                            needLoadingLayerUtils
                        )
                        return
                    }
                    Log.e(apiRequest, response)
                    cacheAPI(
                        this,
                        apiRequest,
                        response
                    )
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Parsed as the bill model only so its msg can be read on success, and only
                    // when that branch runs.
                    val resultModel by
                        lazy { Gson().fromJson(response, FixBillModel::class.java) }
                    if (responseModel == null) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            (getString(R.string.str_data_error) + response),
                            needLoadingLayerUtils
                        )
                        return
                    }
                    if (responseModel.code == 401) {
                        obtainContext() ?: return
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            responseModel.msg,
                            needLoadingLayerUtils,
                            responseModel.code
                        )
                        onTokenLose()
                        return
                    }
                    if (responseModel.code == 500) {
                        obtainContext() ?: return
                        if (needLoadingLayerUtils) {
                            WaitingLayerUtils.waitingDismiss()
                        }
                        on500Error(apiRequest, responseModel.msg, -1)
                        return
                    }
                    if (responseModel.code != 0) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            responseModel.msg,
                            needLoadingLayerUtils,
                            responseModel.code
                        )
                        return
                    }
                    obtainContext() ?: return
                    if (needLoadingLayerUtils) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    // The message comes from the bill-model parse of the same body, then the
                    // screen backs out.
                    showMsg(resultModel.msg)
                    activity?.onBackPressed()
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    if (!NetworkHelper.isNetworkAvailable(this@run)) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            getString(R.string.str_no_network),
                            needLoadingLayerUtils
                        )
                        return
                    }
                    onRequestFailedLoading(
                        this@BillRobFragment,
                        apiRequest,
                        getString(R.string.str_server_no_response),
                        needLoadingLayerUtils
                    )
                }
            }
            HttpUtil.post(
                REQUEST_HOST + apiRequest,
                RequestParams().also {
                    requestParams.forEach { params ->
                        it.put(params.first, params.second)
                    }
                },
                asyncHttpResponseHandler
            )
        }
    }

    /**
     * Posts orderNo, the typed price, type and token to the grab endpoint. It follows the same
     * response sequence as the detail request.
     */
    @SuppressLint("LogNotTimber")
    private fun requestRobAPI(
        orderNO: String,
        price: String
    ) {
        val apiRequest = "/installmasterorder/contendOrder"
        val needLoadingLayerUtils = true
        val requestParams = arrayOf(
            "orderNo" to orderNO,
            "price" to price,
            "type" to mBillType,
            "token" to AccountHelper.getToken(activity)
        )
        obtainContext()?.run {
            if (needLoadingLayerUtils) {
                WaitingLayerUtils.waitingShow(this)
            }
            val asyncHttpResponseHandler = object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, response: String?) {
                    super.onSuccess(statusCode, response)
                    if (response.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            getString(R.string.str_data_null),
                            needLoadingLayerUtils
                        )
                        return
                    }
                    Log.e(apiRequest, response)
                    cacheAPI(
                        this,
                        apiRequest,
                        response
                    )
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Unlike the other two requests, no second parse is made here; success uses
                    // the ResponseModel's own msg.
                    if (responseModel == null) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            (getString(R.string.str_data_error) + response),
                            needLoadingLayerUtils
                        )
                        return
                    }
                    if (responseModel.code == 401) {
                        obtainContext() ?: return
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            responseModel.msg,
                            needLoadingLayerUtils,
                            responseModel.code
                        )
                        onTokenLose()
                        return
                    }
                    if (responseModel.code == 500) {
                        obtainContext() ?: return
                        if (needLoadingLayerUtils) {
                            WaitingLayerUtils.waitingDismiss()
                        }
                        on500Error(apiRequest, responseModel.msg, -1)
                        return
                    }
                    if (responseModel.code != 0) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            responseModel.msg,
                            needLoadingLayerUtils,
                            responseModel.code
                        )
                        return
                    }
                    obtainContext() ?: return
                    if (needLoadingLayerUtils) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    // Shows the server message and leaves the screen once the grab is accepted.
                    showMsg(responseModel.msg)
                    activity?.onBackPressed()
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    if (!NetworkHelper.isNetworkAvailable(this@run)) {
                        onRequestFailedLoading(
                            this@BillRobFragment,
                            apiRequest,
                            getString(R.string.str_no_network),
                            needLoadingLayerUtils
                        )
                        return
                    }
                    onRequestFailedLoading(
                        this@BillRobFragment,
                        apiRequest,
                        getString(R.string.str_server_no_response),
                        needLoadingLayerUtils
                    )
                }
            }
            HttpUtil.post(
                REQUEST_HOST + apiRequest,
                RequestParams().also {
                    requestParams.forEach { params ->
                        it.put(params.first, params.second)
                    }
                },
                asyncHttpResponseHandler
            )
        }
    }

    companion object {
        /**
         * Builds the fragment with its arguments. The keys must match the ones read in initData,
         * or the fields fall back to "" and 0.
         */
        fun newInstance(
            id: String,
            billType: String,
            from: Int
        ): BaseFragment =
            BillRobFragment().apply {
                arguments = Bundle().apply {
                    putString("billId", id)
                    putString("billType", billType)
                    // The same non-ASCII key is read back in initData to set mFrom.
                    putInt("抢单", from)
                }
            }

        /**
         * Each section's view type must be distinct: bindData caps the recycled views per type,
         * and each sub-adapter is created with its own type.
         */
        private const val VIEW_TYPE_DETAIL = 16
        private const val VIEW_TYPE_IMG = 17
        private const val VIEW_TYPE_CONTACT = 18
        private const val VIEW_TYPE_TOTAL = 19
        private const val VIEW_TYPE_MFROM = 20
    }
}
