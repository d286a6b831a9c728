/*
 * Shows one finished order and lets the user delete it. The order id and type come from the
 * fragment arguments. The screen then builds a RecyclerView driven by a vlayout DelegateAdapter
 * and posts the id and type to the detail endpoint. A reply with code 0 is stored in
 * mBillDetailModel, and four one-item section adapters are then added, each reading that shared
 * model when it binds. Pull-to-refresh and the first load both go through refreshPage, which
 * clears the sections before a new request, so a reload never stacks duplicates. The toolbar's
 * right button opens a confirm dialog, posts the delete request and goes back on success.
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
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Implements the multiple-status page contract through refreshPage, pageLoadFailed,
 * pageLoadSucceed and onRequestFailed, which together drive the refresh layout's success or
 * failure state.
 */
class BillFinishedFragment : BaseFragment(), IMultipleStatusPage {


    companion object {

        /**
         * Each section has its own view type, so the shared pool below can cap each one
         * separately.
         */
        private const val VIEW_TYPE_DETAIL = 16
        private const val VIEW_TYPE_IMG = 17
        private const val VIEW_TYPE_CONTACT = 18
        private const val VIEW_TYPE_ADVISE = 19

        /**
         * The bundle keys must match the ones initData reads back; the id later goes to both
         * endpoints as "orderNo".
         */
        fun newInstance(id: String, billType: String): BaseFragment {
            return BillFinishedFragment().apply {
                arguments = Bundle().apply {
                    putString("billId", id)
                    putString("billType", billType)
                }
            }
        }
    }

    /**
     * Null until bindData builds it; every use goes through a safe call, so clearing or adding
     * sections before then does nothing.
     */
    private var mDelegateAdapter: DelegateAdapter? = null
    var mBillId = ""
    /**
     * Sent as the "type" field of the detail request and also written into the bound detail data,
     * so both see the type the screen was opened with.
     */
    var mBillType = ""
    /**
     * Replaced only when a detail reply carries code 0; each section reads it at bind time rather
     * than capturing it.
     */
    var mBillDetailModel: FixBillModel? = null

    override fun bindLayoutRes() = R.layout.fragment_bill_detail

    override fun initData() {

        // With no arguments there is no order id to request, so the screen is left at once.
        if (arguments == null) {
            activity?.onBackPressed()
            return
        }

        // The default makes a missing key an empty string rather than null, which keeps the
        // non-null String fields valid.
        mBillId = requireArguments().getString("billId", "")
        mBillType = requireArguments().getString("billType", "")

    }

    override fun bindData() {

        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }

        requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "已完成"

        requireView().findViewById<TextView>(R.id.tv_tool_bar_right)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_right)?.text = "删除"

        // The delete action sits behind a confirm dialog, so one stray tap cannot remove the
        // order.
        requireView().findViewById<TextView>(R.id.tv_tool_bar_right)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Not cancelable, so the dialog closes only through one of its two buttons;
                // confirm sends the delete for the current id before dismissing.
                HintDialog.Builder(activity!!, ContextCompat.getColor(activity!!, R.color.black))
                    .addTitle("提示")
                    .addContent("确认删除此订单")
                    .addRightButton("确定") {
                        deleteOrderAPI(mBillId)
                        it.dismiss()
                    }
                    .addLeftButton("取消") {
                        it.dismiss()
                    }
                    .addCancelable(false)
                    .show()
            }

        })

        // The toolbar wiring above does not need an activity, but the list setup below does, so
        // only that part is skipped when there is none.
        if (activity == null) {
            return
        }

        // The same layout manager must be given to the DelegateAdapter below, because vlayout lays
        // out the sections through it.
        val virtualLayoutManager = VirtualLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).apply {
            layoutManager = virtualLayoutManager
        }
        val viewPool = RecyclerView.RecycledViewPool()
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).apply {
            recycledViewPool = viewPool
        }
        // Each section holds exactly one item, so one recycled view per type is enough.
        viewPool.setMaxRecycledViews(VIEW_TYPE_DETAIL, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_IMG, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_CONTACT, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_ADVISE, 1)

        // Attached empty; sections appear only after a successful load calls onPageLoaded.
        mDelegateAdapter = DelegateAdapter(virtualLayoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).apply {
            adapter = mDelegateAdapter
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    refreshPage()
                }
            })

        // The first load takes the same path as pull-to-refresh.
        refreshPage()

    }

    override fun refreshPage() {

        // When offline, this returns before clearing, so sections from an earlier load stay on
        // screen beside the failure message.
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }

        // Clearing first is what keeps each successful load at exactly four sections instead of
        // adding four more each time.
        mDelegateAdapter?.clear()
        // Resets the no-more-data footer state the refresh layout may still hold from an earlier
        // load.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).setNoMoreData(false)

        loadPage()

    }

    override fun pageLoadFailed(errorMsg: String?) {
        // A null or empty message only stops the refresh spinner, with no toast.
        if (!errorMsg.isNullOrEmpty()) {
            showMsg(errorMsg)
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).finishRefresh(false)
    }

    override fun pageLoadSucceed() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).finishRefresh(true)
        // The spinner stops before the sections are added, so the list fills in after the refresh
        // header closes.
        onPageLoaded()
    }

    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        // Only the message is used; the url and code are ignored here.
        pageLoadFailed(msg)
    }

    private fun loadPage() {
        requestBillDetailAPI(mBillId)
    }

    /**
     * The call order sets the order on screen: detail, then contact, then images, then advice.
     */
    private fun onPageLoaded() {
        bindDetailView()
        bindContactView()
        bindImgView()
        bindAdviseView()
    }

    /**
     * Bound from the shared model; if the model or its data is missing, binding stops after the
     * base bind and leaves the layout's default content.
     */
    private fun bindDetailView() {
        val subAdapter =
            object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_detail, 1, VIEW_TYPE_DETAIL) {
                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)

                    if (mBillDetailModel == null) {
                        return
                    }

                    val data = mBillDetailModel!!.data ?: return

                    // Overwrites the type from the reply with the one the screen was opened with,
                    // before the helper renders it.
                    data.type = mBillType

                    BindHelper.bindBillDetail(holder, data)

                    // The map dialog gets the order's coordinates, longitude first, from the same
                    // data object the row shows.
                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_detail_location).onClick {
                        MapDialog.Builder(activity!!, data.longitude, data.latitude).create().show()
                    }

                }
            }
        mDelegateAdapter?.addAdapter(subAdapter)
    }

    /**
     * Shows the images uploaded after completion; when that list is null, binding returns before
     * the title is set as well.
     */
    private fun bindImgView() {

        val subAdapter =
            object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_pic, 1, VIEW_TYPE_IMG) {
                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)

                    if (mBillDetailModel == null) {
                        return
                    }

                    val data = mBillDetailModel!!.data ?: return
                    val imgList = data.userCompletedImg ?: return
                    BindHelper.bindImgs(activity, holder, imgList)

                    holder.itemView.findViewById<TextView>(R.id.tv_bill_pic_title).text = "施工后效果图"

                }
            }
        mDelegateAdapter?.addAdapter(subAdapter)
    }

    /**
     * Holds the chat and call actions for the customer on this order.
     */
    private fun bindContactView() {

        val subAdapter =
            object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_contacts, 1, VIEW_TYPE_CONTACT) {
                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)

                    if (mBillDetailModel == null) {
                        return
                    }

                    val data = mBillDetailModel!!.data ?: return

                    BindHelper.bindContact(holder, data)

                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_chat).onClick {

                        // These pairs become intent extras for the chat screen, with keys for the
                        // chat user id, the reporting user id and the nickname.
                        val chatParams = arrayOf<Pair<String, Any?>>(
                            Pair("userId", data.tencentUserID),
                            Pair("report_userId", data.userId),
                            Pair("imNickName", data.nickName)
                        )

                        // Open the chat only when the network is reachable
                        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                            showMsg(resources.getString(R.string.str_no_network))
                        } else {
                            AnkoInternals.internalStartActivity(requireActivity(), IMChatActivity::class.java, chatParams)
                        }

                    }

                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_call).onClick {
                        // Dials the order's contact field through the shared system helper.
                        SystemHelper.callPhone(activity!!, data.contact)
                    }

                }
            }
        mDelegateAdapter?.addAdapter(subAdapter)

    }

    /**
     * The advice row is read-only here: the input is hidden and the stored complaint text is shown
     * instead.
     */
    private fun bindAdviseView() {

        val subAdapter =
            object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_advise, 1, VIEW_TYPE_ADVISE) {
                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)

                    holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_title).text = "投诉建议"

                    holder.itemView.findViewById<EditText>(R.id.et_bill_advise_input).visibility = View.GONE

                    holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_content).visibility = View.VISIBLE

                    // Falls back to an empty string when the model, its data or the field is null,
                    // so a recycled row never keeps old text; this section binds even before any
                    // load succeeds.
                    holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_content).text =
                        mBillDetailModel?.data?.masterComplaintAdvice ?: ""

                }
            }
        mDelegateAdapter?.addAdapter(subAdapter)

    }


    /**
     * Posts the order id, token and screen type to the detail endpoint and routes the reply into
     * either pageLoadSucceed or the failure path.
     */
    private fun requestBillDetailAPI(orderNo: String) {

        val params = HashMap<String, String>()
        params["token"] = AccountHelper.getToken(activity)
        params["orderNo"] = orderNo
        params["type"] = mBillType

        // Returns before the waiting layer is shown, so a missing context leaves no overlay
        // behind.
        val context = obtainContext() ?: return

        WaitingLayerUtils.waitingShow(context)
        val parameter = RequestParams()
        // Copies the map into the loopj RequestParams form body, one field per entry.
        for (entry in params) {
            parameter.put(entry.key, entry.value)
        }

        HttpUtil.post(
            REQUEST_HOST + "/installmasterorder/detail",
            parameter,
            object : AsyncHttpResponseHandler() {
                // Checks run in a fixed order: empty body, unparsable body, code 401, code 500,
                // any other non-zero code, and only then success. For example, a reply with code 3
                // reports its msg with code 3 and stores nothing, while code 0 stores the model
                // and fills the page.
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)

                    // An empty body counts as a failure with the data-null message, not as an
                    // empty order.
                    if (content.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            this@BillFinishedFragment,
                            "/installmasterorder/detail",
                            context.getString(R.string.str_data_null),
                            true
                        )
                        return
                    }

                    Log.e("/installmasterorder/detail", content)

                    // Passes the whole body under the endpoint path, before any code check, so
                    // error replies reach it too.
                    cacheAPI(this, "/installmasterorder/detail", content)

                    // The same body is parsed twice. ResponseModel supplies code and msg for the
                    // checks below, and FixBillModel is the object kept once the code is 0.
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val baseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }

                    // Lazy, so the second parse into FixBillModel runs only on the code 0 path,
                    // where the model is first read.
                    val model by lazy { Gson().fromJson(content, FixBillModel::class.java) }

                    // The raw body is appended to the data-error message.
                    if (baseModel == null) {
                        onRequestFailedLoading(
                            this@BillFinishedFragment,
                            "/installmasterorder/detail",
                            context.getString(R.string.str_data_error) + content,
                            true
                        )
                        return
                    }

                    // A 401 reports the failure with its code and then calls onTokenLose, after
                    // first making sure a context still exists.
                    if (baseModel.code == 401) {
                        if (obtainContext() == null) {
                            return
                        }
                        onRequestFailedLoading(this@BillFinishedFragment, "/installmasterorder/detail", baseModel.msg, true, baseModel.code)
                        onTokenLose()
                        return
                    }

                    if (baseModel.code == 500) {
                        if (obtainContext() == null) {
                            return
                        }
                        // The waiting layer shown before the request is closed here before the 500
                        // handler runs; the -1 is passed as the code rather than the reply's 500.
                        WaitingLayerUtils.waitingDismiss()
                        on500Error("/installmasterorder/detail", baseModel.msg, -1)
                        return
                    }

                    if (baseModel.code != 0) {
                        onRequestFailedLoading(
                            this@BillFinishedFragment,
                            "/installmasterorder/detail",
                            baseModel.msg, true, baseModel.code
                        )
                        return
                    }

                    // After the reply arrives the fragment may no longer have a context, so the UI
                    // is touched only if it still does.
                    if (obtainContext() == null) {
                        return
                    }

                    WaitingLayerUtils.waitingDismiss()

                    // The lazy parse happens here, and the result becomes the data all sections
                    // read when they bind.
                    mBillDetailModel = model
                    pageLoadSucceed()

                }

                // Transport failures are split into two messages: no network if the device is
                // offline now, otherwise server no response.
                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)

                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(
                            this@BillFinishedFragment,
                            "/installmasterorder/detail",
                            context.getString(R.string.str_no_network),
                            true
                        )
                        return
                    }

                    onRequestFailedLoading(
                        this@BillFinishedFragment,
                        "/installmasterorder/detail",
                        context.getString(R.string.str_server_no_response),
                        true
                    )

                }
            }
        )

    }

    /**
     * Uses the same token and order-id form and the same reply checks as the detail request, but
     * sends no type; it is called from the toolbar's confirm dialog.
     */
    fun deleteOrderAPI(orderNo: String) {

        val params = HashMap<String, String>()
        params["token"] = AccountHelper.getToken(activity)
        params["orderNo"] = orderNo

        val context = obtainContext() ?: return

        WaitingLayerUtils.waitingShow(context)
        val parameter = RequestParams()
        for (entry in params) {
            parameter.put(entry.key, entry.value)
        }

        HttpUtil.post(
            REQUEST_HOST + "/installmasterorder/delOrder",
            parameter,
            object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)

                    if (content.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            this@BillFinishedFragment,
                            "/installmasterorder/delOrder",
                            context.getString(R.string.str_data_null),
                            true
                        )
                        return
                    }

                    Log.e("/installmasterorder/delOrder", content)

                    cacheAPI(this, "/installmasterorder/delOrder", content)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val baseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }

                    // As in the detail request, this second parse runs only when model is first
                    // read on the code 0 path.
                    val model by lazy { Gson().fromJson(content, FixBillModel::class.java) }

                    if (baseModel == null) {
                        onRequestFailedLoading(
                            this@BillFinishedFragment,
                            "/installmasterorder/delOrder",
                            context.getString(R.string.str_data_error) + content,
                            true
                        )
                        return
                    }

                    // A 401 here also calls onTokenLose after reporting, so the user is sent to
                    // the token-loss handling instead of back.
                    if (baseModel.code == 401) {
                        if (obtainContext() == null) {
                            return
                        }
                        onRequestFailedLoading(this@BillFinishedFragment, "/installmasterorder/delOrder", baseModel.msg, true, baseModel.code)
                        onTokenLose()
                        return
                    }

                    if (baseModel.code == 500) {
                        if (obtainContext() == null) {
                            return
                        }
                        WaitingLayerUtils.waitingDismiss()
                        // The path passed here is the delete endpoint, so any 500 handling is tied
                        // to the delete request rather than the detail request.
                        on500Error("/installmasterorder/delOrder", baseModel.msg, -1)
                        return
                    }

                    if (baseModel.code != 0) {
                        onRequestFailedLoading(
                            this@BillFinishedFragment,
                            "/installmasterorder/delOrder",
                            baseModel.msg, true, baseModel.code
                        )
                        return
                    }

                    // Without a context the success reply is dropped, and the message and back
                    // navigation are skipped.
                    if (obtainContext() == null) {
                        return
                    }

                    WaitingLayerUtils.waitingDismiss()

                    // The toast text comes from the reply parsed as FixBillModel, not from the
                    // base response model.
                    showMsg(model.msg)

                    // Once deleted, the order has no detail left to show, so the screen is closed
                    // instead of refreshed.
                    activity?.onBackPressed()

                }

                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)

                    // The same two-way split as the detail request: offline now, or no reply from
                    // the server.
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(
                            this@BillFinishedFragment,
                            "/installmasterorder/delOrder",
                            context.getString(R.string.str_no_network),
                            true
                        )
                        return
                    }

                    onRequestFailedLoading(
                        this@BillFinishedFragment,
                        "/installmasterorder/delOrder",
                        context.getString(R.string.str_server_no_response),
                        true
                    )

                }
            }
        )

    }

}
