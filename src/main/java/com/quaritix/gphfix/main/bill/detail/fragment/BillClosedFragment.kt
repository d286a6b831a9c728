/*
 * Shows the detail page of a closed installation order and lets the user delete it. initData reads
 * the order id and type from the arguments that newInstance sets. bindData wires the toolbar, a
 * RecyclerView driven by a VirtualLayoutManager and a DelegateAdapter, and pull-to-refresh, then
 * starts the first load. refreshPage clears the section adapters and posts the detail request. A
 * code-0 reply is stored in mBillDetailModel, and pageLoadSucceed then appends four single-item
 * sections that read that model when they bind, so the model must be set before they are added.
 * Deletion posts a second request and, on success, shows the server message and leaves the page.
 */
package com.quaritix.gphfix.main.bill.detail.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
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
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

import com.quaritix.reslib.R as ResR

/**
 * description: 订单已关闭
 */
class BillClosedFragment : BaseFragment(), IMultipleStatusPage {

    /**
     * Created in bindData and null before that, so refreshPage's clear and every section's
     * addAdapter are skipped silently if they run earlier.
     */
    private var mDelegateAdapter:DelegateAdapter? = null
    /**
     * Order number sent as orderNo to both requests; it is an empty string when the argument is
     * missing.
     */
    private var mBillId = ""
    /**
     * Order type from the arguments; it is sent as the type parameter of the detail request and
     * copied onto the parsed detail before binding.
     */
    private var mBillType = ""

    /**
     * Set only when the detail request returns code 0. The section adapters read it at bind time
     * rather than keeping their own copy.
     */
    var mBillDetailModel: FixBillModel? = null

    /**
     * Without arguments the fragment backs out at once and leaves both fields empty. The getString
     * defaults cover a bundle that lacks either key.
     */
    override fun initData() {
        arguments?: kotlin.run {
            activity?.onBackPressed()
            return
        }

        mBillId = arguments!!.getString("billId", "")
        mBillType = arguments!!.getString("billType", "")
    }

    override fun bindData() {
        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "已关闭"
        requireView().findViewById<TextView>(R.id.tv_tool_bar_right).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_right).text = "删除"
        // Deletion runs only from the dialog's right button, which sends mBillId and then
        // dismisses the dialog; the left button only dismisses it.
        requireView().findViewById<TextView>(R.id.tv_tool_bar_right).setOnClickListener {
            HintDialog.Builder(activity!!, ContextCompat.getColor(activity!!, R.color.black))
                .addTitle("提示")
                .addContent("确认删除此订单")
                .addRightButton("确定", {
                    deleteOrderAPI(mBillId)
                    it.dismiss()
                })
                .addLeftButton("取消", {
                    it.dismiss()
                })
                .addCancelable(false)
                .show()
        }

        // With no activity the list is never built and no load starts, though the toolbar
        // listeners above are already set.
        activity?: kotlin.run { return }
        val layoutManager = VirtualLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).layoutManager = layoutManager

        // A dedicated pool caps these section view types at one recycled view each, since each
        // section adapter holds exactly one item.
        val viewPool = RecyclerView.RecycledViewPool()
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).setRecycledViewPool(viewPool)
        viewPool.setMaxRecycledViews(VIEW_TYPE_DETAIL, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_IMG, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_CONTACT, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_ADVISE, 1)
        mDelegateAdapter = DelegateAdapter(layoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).adapter = mDelegateAdapter

        // Pull-to-refresh repeats the same clear-and-reload path as the first load.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).setOnRefreshListener {
            refreshPage()
        }

        refreshPage()
    }

    /**
     * The network is checked before the list is touched, so with no connection the sections on
     * screen stay and only the refresh header ends as failed. When the network is available, the
     * adapters are cleared before the request, so a failed request leaves the list empty until the
     * next success.
     */
    override fun refreshPage() {
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }

        mDelegateAdapter?.clear()
        // Resets the refresh layout's no-more-data state on every reload.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).setNoMoreData(false)
        loadPage()
    }

    /**
     * A null or empty message is not shown, but the refresh header is finished as failed in every
     * case.
     */
    override fun pageLoadFailed(errorMsg: String?) {
        errorMsg?.let {
            if (it.isNotEmpty()) {
                showMsg(it)
            }
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).finishRefresh(false)
    }

    /**
     * Ends the refresh header first, then rebuilds the sections from mBillDetailModel.
     */
    override fun pageLoadSucceed() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).finishRefresh(true)
        onPageLoaded()
    }

    /**
     * Passes only the message on to pageLoadFailed, so request failures end the refresh the same
     * way as a missing network.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }
/******************* request ****************************/
    private fun loadPage() {
        requestBillDetailAPI(mBillId)
    }
    /*************** load data *******************/
    /**
     * 1.基本信息
     * 2.联系方式
     * 3.现场图片
     * 4.费用合计
     */
    private fun onPageLoaded() {
        // Adapters are appended in call order, so this order is the on-screen order: details,
        // contact, pictures, totals.
        bindDetailView()

        bindContactView()

        bindImgView()

        bindTotalView()
    }

    private fun bindDetailView() {
        // One item of type VIEW_TYPE_DETAIL in a linear layout; binding beyond the base call is
        // skipped when the model or its data is null.
        val adapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_detail, 1, VIEW_TYPE_DETAIL) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                mBillDetailModel?.let {
                    it.data?.let { billDetail ->
                        billDetail.type = mBillType
                        BindHelper.bindBillDetail(holder, billDetail)

                        // The location icon opens a map dialog built from the order's longitude
                        // and latitude.
                        holder.itemView.findViewById<ImageView>(R.id.iv_bill_detail_location).onClick {
                            MapDialog.Builder(activity!!, billDetail.longitude, billDetail.latitude).create().show()
                        }
                    }
                }
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
    }

    private fun bindImgView() {
        // Images bind only when beforeConstructionImg is non-null. The title is set in the same
        // branch, so without images it keeps the layout's own text.
        val adapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_pic, 1,
            VIEW_TYPE_IMG) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                mBillDetailModel?.let {
                    it.data?.let { billDetail ->
                        billDetail.beforeConstructionImg?.let { imgs ->
                            BindHelper.bindImgs(activity, holder, imgs)
                            holder.itemView.findViewById<TextView>(R.id.tv_bill_pic_title).text = "施工场地图和效果图"
                        }

                    }
                }
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
    }

    private fun bindContactView() {
        val contactAdapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(),
            R.layout.item_bill_contacts, 1, VIEW_TYPE_CONTACT) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                mBillDetailModel?.let {
                    it.data?.let { billDetail ->
                        BindHelper.bindContact(holder, billDetail)

                        holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_chat).onClick {
                            // The chat extras carry the IM user id, the order's user id and its
                            // nick name. With no network a message is shown instead and
                            // IMChatActivity is not started.
                            val value = arrayOf(Pair("userId", billDetail.tencentUserID),
                                Pair("report_userId", billDetail.userId),
                                Pair("imNickName",billDetail.nickName))
                            if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                                showMsg(resources.getString(R.string.str_no_network))
                                return@onClick
                            }

                            AnkoInternals.internalStartActivity(requireActivity(), IMChatActivity::class.java, value)
                        }

                        // Dials the order's contact value through SystemHelper.
                        holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_call).onClick {
                            SystemHelper.callPhone(activity!!, billDetail.contact)
                        }
                    }
                }
            }
        }

        mDelegateAdapter?.addAdapter(contactAdapter)
    }


    /**
     * Shows masterComplaintAdvice read-only by hiding the input field and showing the text view.
     * The text falls back to an empty string when the model or its data is null.
     */
    private fun bindAdviseView() {
        val adviseAdapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(),
            R.layout.item_bill_advise, 1, VIEW_TYPE_ADVISE) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)

                holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_title).text = "投诉建议"
                holder.itemView.findViewById<EditText>(R.id.et_bill_advise_input).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_content).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_content).text = mBillDetailModel?.let {
                    it.data?.let { billDetail ->
                        billDetail.masterComplaintAdvice
                    }

                } ?: ""
            }
        }
        mDelegateAdapter?.addAdapter(adviseAdapter)
    }

    /**
     * The totals section hands all of its binding to BindHelper.bindTotal.
     */
    private fun bindTotalView() {
        val totalAdapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(),
            R.layout.item_bill_offer, 1, VIEW_TYPE_TOTAL) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                mBillDetailModel?.let {
                    it.data?.let { billDetail ->
                        BindHelper.bindTotal(holder, billDetail)
                    }
                }

            }
        }
        mDelegateAdapter?.addAdapter(totalAdapter)
    }


    /**************************  request ****************************/
    private fun requestBillDetailAPI(orderNo: String) {
        val params = arrayOf(Pair("token", AccountHelper.getToken(activity)),
            Pair("orderNo", orderNo),
            Pair("type", mBillType))

        val url = "/installmasterorder/detail"
        val context = obtainContext() ?: return
        WaitingLayerUtils.waitingShow(context)
        val requestParams = RequestParams()
        for (pair in params) {
            requestParams.put(pair.first, pair.second)
        }

        HttpUtil.post(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (content.isNullOrEmpty()) {
                    this@BillClosedFragment.onRequestFailedLoading(url, context.getString(ResR.string.str_data_null), true)
                    return
                }

                Log.e(url, content)
                this.cacheAPI(url, content)
                // The same body is parsed twice: ResponseModel supplies code and msg, and
                // FixBillModel supplies the payload.
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // lazy delays the FixBillModel parse until the success path assigns it, so error
                // replies are parsed only once.
                val resultModel by lazy { Gson().fromJson(content, FixBillModel::class.java) }
                if (responseModel == null) {
                    this@BillClosedFragment.onRequestFailedLoading(url, context.getString(ResR.string.str_data_error) + content, true)
                    return
                }

                // token expired
                if (responseModel.code == 401) {
                    // The callback can arrive after the fragment has lost its context; in that
                    // case the reply is dropped without a message.
                    if (obtainContext() == null) {
                        return
                    }
                    // A 401 reports the server message with its code, then calls onTokenLose.
                    this@BillClosedFragment.onRequestFailedLoading(url, responseModel.msg, true, responseModel.code)
                    onTokenLose()
                    return
                }

                if (responseModel.code == 500) {
                    if (obtainContext() == null) {
                        return
                    }
                    // For a 500 the waiting layer is dismissed here, and on500Error receives the
                    // message with -1 as its code rather than responseModel.code.
                    WaitingLayerUtils.waitingDismiss()
                    on500Error(url, responseModel.msg, -1)
                    return
                }

                // Any other non-zero code, for example 403, is reported with the server message
                // and that code; only 0 reaches the success path below.
                if (responseModel.code != 0) {
                    this@BillClosedFragment.onRequestFailedLoading(url, responseModel.msg, true, responseModel.code)
                    return
                }

                if (obtainContext() == null) {
                    return
                }
                WaitingLayerUtils.waitingDismiss()

                // Stored before pageLoadSucceed so the sections it adds bind against the new
                // model.
                mBillDetailModel = resultModel
                pageLoadSucceed()
            }

            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                // Checking the network after the failure separates a lost connection from a server
                // that gave no response.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    this@BillClosedFragment.onRequestFailedLoading(url, context.getString(ResR.string.str_no_network), true)
                    return
                }

                this@BillClosedFragment.onRequestFailedLoading(url, context.getString(ResR.string.str_server_no_response), true)
            }
        })
    }

    /**
     * 删除此订单
     */
    private fun deleteOrderAPI(orderNo: String) {
        val params = arrayOf(Pair("token", AccountHelper.getToken(activity)),
            Pair("orderNo", orderNo))

        val url = "/installmasterorder/delOrder"
        val context = obtainContext() ?: return
        WaitingLayerUtils.waitingShow(context)
        val requestParams = RequestParams()
        for (pair in params) {
            requestParams.put(pair.first, pair.second)
        }

        HttpUtil.post(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (content.isNullOrEmpty()) {
                    this@BillClosedFragment.onRequestFailedLoading(url, context.getString(ResR.string.str_data_null), true)
                    return
                }

                Log.e(url, content)
                this.cacheAPI(url, content)
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                val resultModel by lazy { Gson().fromJson(content, FixBillModel::class.java) }
                if (responseModel == null) {
                    this@BillClosedFragment.onRequestFailedLoading(url, context.getString(ResR.string.str_data_error) + content, true)
                    return
                }

                // token expired
                if (responseModel.code == 401) {
                    if (obtainContext() == null) {
                        return
                    }
                    this@BillClosedFragment.onRequestFailedLoading(url, responseModel.msg, true, responseModel.code)
                    onTokenLose()
                    return
                }

                if (responseModel.code == 500) {
                    if (obtainContext() == null) {
                        return
                    }
                    WaitingLayerUtils.waitingDismiss()
                    on500Error(url, responseModel.msg, -1)
                    return
                }

                if (responseModel.code != 0) {
                    this@BillClosedFragment.onRequestFailedLoading(url, responseModel.msg, true, responseModel.code)
                    return
                }

                if (obtainContext() == null) {
                    return
                }
                WaitingLayerUtils.waitingDismiss()

                // On success the message comes from the FixBillModel parse, and the page is then
                // left through onBackPressed, so the deleted order is not shown here again.
                showMsg(resultModel.msg)
                activity?.onBackPressed()
            }

            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    this@BillClosedFragment.onRequestFailedLoading(url, context.getString(ResR.string.str_no_network), true)
                    return
                }

                this@BillClosedFragment.onRequestFailedLoading(url, context.getString(ResR.string.str_server_no_response), true)
            }
        })
    }


    companion object {
        /**
         * The bundle keys must match the ones initData reads; id becomes mBillId and billType
         * becomes mBillType.
         */
        fun newInstance(id: String, billType: String): BaseFragment {
            val obj = BillClosedFragment()
            obj.arguments = Bundle().apply {
                putString("billId", id)
                putString("billType", billType)
            }
            return obj
        }

        // View Type
        private const val VIEW_TYPE_DETAIL = 0x10
        /**
         * The section types are consecutive from 0x10: detail 0x10, pictures 0x11, contact 0x12,
         * advise 0x13, totals 0x14. Distinct values keep one section's view from being recycled
         * into another section.
         */
        private const val VIEW_TYPE_IMG = VIEW_TYPE_DETAIL+1
        private const val VIEW_TYPE_CONTACT = VIEW_TYPE_IMG+1
        private const val VIEW_TYPE_ADVISE = VIEW_TYPE_CONTACT+1
        private const val VIEW_TYPE_TOTAL = VIEW_TYPE_ADVISE+1
    }

    /**
     * Every view looked up by id in this fragment, such as the toolbar, rv_bill_detail and
     * srl_bill_detail, must exist in this layout.
     */
    override fun bindLayoutRes() = R.layout.fragment_bill_detail
}
