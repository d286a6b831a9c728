/*
 * Shows a single order awaiting confirmation and lets the user act on it according to the status
 * number the server returns. Startup runs initData, which reads the order id and type from the
 * arguments, then bindData, which sets up a vlayout RecyclerView; that calls refreshPage, then
 * requestBillDetailAPI, and a code-0 reply is stored in mBillDetailModel. pageLoadSucceed then
 * calls onPageLoaded, which sets the bottom button and adds four single-row adapters. Each row
 * reads mBillDetailModel when it is bound. defineBill reads the price input captured by the total
 * row through mEditText. The price-change request reloads the page, while the close, refund-close
 * and start-work requests finish the host activity.
 */
package com.quaritix.gphfix.main.bill.detail.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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

/**
 * Implements the multiple-status page contract: failures go to pageLoadFailed, which stops the
 * refresh animation, and success goes to pageLoadSucceed, which builds the rows.
 */
class BillDefineFragment : BaseFragment(), IMultipleStatusPage {

    /**
     * Created in bindData and null before that, so the safe calls in refreshPage and in each bind
     * method do nothing until then. It is cleared on every refresh and refilled with four adapters
     * by onPageLoaded.
     */
    private var mDelegateAdapter: DelegateAdapter? = null

    /**
     * Comes from the "billId" argument and is sent as orderNo by every request here. It stays
     * empty when the argument is absent.
     */
    private var mBillId: String = ""
    /**
     * Sent as "type" with the detail request, and written into the model's data type before the
     * detail row is bound.
     */
    var mBillType: String = ""
    /**
     * Written by the total row's watcher on each edit, then overwritten in defineBill from the
     * input's current text before the confirm dialog shows it.
     */
    var mPrice: String = ""
    /**
     * Holds the last watcher created, so the next bind of the total row can remove it before
     * adding a new one. Only one reference is kept at a time.
     */
    private var mPriceWatcher: TextWatcher? = null

    /**
     * The price input of the most recently bound total row. It is null until that row binds, and
     * in that case defineBill falls back to "0".
     */
    var mEditText: EditText? = null

    /**
     * The last detail reply whose envelope code was 0. Its data status decides the title suffix,
     * the button label, the click action and whether the button is shown.
     */
    var mBillDetailModel: FixBillModel? = null

    companion object {

        /**
         * View types for the four sections. Each section has one row, so bindData caps each
         * recycled pool at one view.
         */
        private const val VIEW_TYPE_DETAIL = 16
        private const val VIEW_TYPE_IMG = 17
        private const val VIEW_TYPE_CONTACT = 18
        private const val VIEW_TYPE_TOTAL = 19

        /**
         * Puts the id and type under "billId" and "billType", the keys initData reads back.
         * Without these arguments the page presses back on itself.
         */
        fun newInstance(id: String, billType: String): BaseFragment {
            val billDetailFragment = BillDefineFragment()
            val bundle: Bundle = Bundle()
            bundle.putString("billId", id)
            bundle.putString("billType", billType)
            billDetailFragment.arguments = bundle
            return billDetailFragment
        }

    }

    override fun bindLayoutRes(): Int = R.layout.fragment_bill_detail

    /**
     * With no arguments it triggers back navigation and returns, leaving mBillId and mBillType as
     * empty strings.
     */
    override fun initData() {
        if (this.arguments == null) {
            activity?.onBackPressed()
            return
        }
        // The default "" covers a missing key. The non-null assertion relies on the null check
        // just above.
        mBillId = this.arguments!!.getString("billId", "")
        mBillType = this.arguments!!.getString("billType", "")
    }

    /**
     * Wires the toolbar, labels the submit button and builds the list. If activity is null it
     * returns before any adapter exists, so mDelegateAdapter stays null and later refreshes add no
     * rows.
     */
    override fun bindData() {
        this.requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }
        this.requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility =
            View.VISIBLE

        // onPageLoaded later replaces this with the same text plus a status suffix from
        // getSubStatus.
        this.requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "待确定"

        val tv: TextView = this.requireView().findViewById(R.id.tv_bill_detail_submit)
        // This label only shows until onPageLoaded sets one based on status.
        tv.text = "确 定"

        if (activity == null) {
            return
        }

        // activity is non-null here because of the return above.
        val virtualLayoutManager = VirtualLayoutManager(activity!!)

        this.requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).run {
            layoutManager = virtualLayoutManager
        }

        // A pool of its own for this list, capped at one recycled view per section type, since
        // each type appears once.
        val recycledViewPool = RecyclerView.RecycledViewPool()
        this.requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).setRecycledViewPool(recycledViewPool)
        recycledViewPool.setMaxRecycledViews(VIEW_TYPE_DETAIL, 1)
        recycledViewPool.setMaxRecycledViews(VIEW_TYPE_IMG, 1)
        recycledViewPool.setMaxRecycledViews(VIEW_TYPE_CONTACT, 1)
        recycledViewPool.setMaxRecycledViews(VIEW_TYPE_TOTAL, 1)

        mDelegateAdapter = DelegateAdapter(virtualLayoutManager)

        this.requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).adapter = mDelegateAdapter

        // A pull runs the same refreshPage as the first load, so every pull re-requests the detail
        // and rebuilds all four sections.
        this.requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).setOnRefreshListener {
            refreshPage()
        }

        // The first load runs straight after setup, with no pull gesture needed.
        refreshPage()
    }

    /**
     * Hides the submit button while loading so it cannot act on a stale status; onPageLoaded shows
     * it again unless the status is 2. With no network it stops before clearing the adapter, so
     * the earlier rows stay on screen.
     */
    override fun refreshPage() {
        this.requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).visibility =
            View.GONE

        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }

        // onPageLoaded appends four new adapters each time. Without this clear, each refresh would
        // stack another copy of every section.
        mDelegateAdapter?.clear()

        this.requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail)
            .setNoMoreData(false)

        loadPage()
    }

    /**
     * A null or empty message shows no toast, but the refresh indicator is still closed as failed.
     */
    override fun pageLoadFailed(errorMsg: String?) {
        if (errorMsg != null && errorMsg.isNotEmpty()) {
            showMsg(errorMsg)
        }
        this.requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail)
            .finishRefresh(false)
    }

    /**
     * Called only from the detail request's code-0 branch, after mBillDetailModel is set, so the
     * rows built by onPageLoaded bind the new data.
     */
    override fun pageLoadSucceed() {
        this.requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail)
            .finishRefresh(true)

        onPageLoaded()
    }

    /**
     * Any request failure reported to the page ends up in pageLoadFailed with its message. The url
     * and code are not used.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    /**
     * Loading the page is one detail request for the current order id. The rows are built later,
     * in that request's success branch.
     */
    private fun loadPage() {
        requestBillDetailAPI(mBillId)
    }

    /**
     * status is read once here. The click listener below captures this value, so a click acts on
     * the status from the last load even if the model changes later.
     */
    private fun onPageLoaded() {
        this.requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "待确定${getSubStatus()}"
        val status = mBillDetailModel?.data?.status

        // Status 1 gets the start-work label. Any other value, including 0, 2 and null, gets the
        // price-change label.
        this.requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).text =
            if (status != null && status == 1) "立即开工" else "改 价"

        // Status 0 goes to the price flow and status 1 starts work. Anything else does nothing: a
        // null status shows the price label, but a tap has no effect.
        this.requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).onClick {
            if (status != null && status == 0) {
                defineBill()
                return@onClick
            }

            if (status != 1) {
                return@onClick
            }

            startAction()
        }

        // Taken together with the check after the rows are bound, the button ends up hidden only
        // for status 2 and visible for every other value, null included.
        if (status != null && status == 2) {
            this.requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).visibility =
                View.GONE
        }

        // The order of these calls fixes the on-screen order: detail, images, contact, total.
        bindDetailView()

        bindImgView()

        bindContactView()

        bindTotalView()

        if (status == null || status != 2) {
            this.requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).visibility =
                View.VISIBLE
        }
    }

    /**
     * Maps status 0, 1 and 2 to a bracketed suffix for the title. Any other value, or null, gives
     * "" and leaves only the base title.
     */
    private fun getSubStatus(): String {
        val status = mBillDetailModel?.data?.status

        return when (status) {
            0 -> "（待雇佣）"

            1 -> "（待开工）"

            2 -> "（待服务）"

            else -> ""
        }
    }

    /**
     * 报装详情
     */
    private fun bindDetailView() {
        // A one-item adapter of type VIEW_TYPE_DETAIL. It reads mBillDetailModel when the row is
        // bound, not when the adapter is made, and binds nothing while the model or its data is
        // null.
        val billDetailAdapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_detail,
            1,
            VIEW_TYPE_DETAIL
        ) {
            // Each bind attaches new click listeners to the same views, so they always refer to
            // the current data object.
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val billDetailModel = mBillDetailModel
                if (billDetailModel != null && billDetailModel.data != null) {
                    val billDetailData = billDetailModel.data
                    // Changes the shared model itself, so BindHelper and any later reader see the
                    // type from the arguments rather than the value in the reply.
                    billDetailData!!.type = mBillType
                    // 设置点击事件
                    holder.itemView.findViewById<TextView>(R.id.tv_bill_detail_price).onClick {
                        // Tapping the price view opens a confirmation dialog; only the right-hand
                        // button runs a request, and the left one just dismisses.
                        HintDialog.Builder(
                            activity!!,
                            ContextCompat.getColor(activity!!, R.color.startup_color)
                        )
                            .addTitle("提示")
                            .addContent("是否确认关闭订单？")
                            .addCancelable(true)
                            .addCanceledOnTouchOutside(true)
                            .addLeftButton("取消")
                            .addRightButton("确认") {
                                // The model is read again when the user confirms. Status exactly 0
                                // uses orderClose; any other status, null included, uses the
                                // refund-close endpoint. For example, status 1 goes to
                                // requestClosePlusBillAPI.
                                if (mBillDetailModel != null
                                    && mBillDetailModel!!.data != null
                                    && mBillDetailModel!!.data!!.status != null
                                    && mBillDetailModel!!.data!!.status == 0
                                ) {
                                    requestCloseBillAPI()
                                } else {
                                    requestClosePlusBillAPI()
                                }
                            }
                            .show()
                    }
                    // 绑定
                    BindHelper.bindBillDetail(holder, billDetailData)
                    // 设置点击事件
                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_detail_location)
                        .onClick {
                            // Opens the map dialog with this order's coordinates, longitude first,
                            // then latitude.
                            MapDialog.Builder(
                                activity!!,
                                billDetailData.longitude,
                                billDetailData.latitude
                            ).create().show()
                        }
                }
            }
        }
        // If the adapter is still null this section is silently dropped.
        mDelegateAdapter?.addAdapter(billDetailAdapter)
    }

    /**
     * 图片
     */
    private fun bindImgView() {
        // A one-item image section of type VIEW_TYPE_IMG, filled from the model's
        // before-construction image list.
        val imgAdapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_pic,
            1,
            VIEW_TYPE_IMG
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val billDetail = mBillDetailModel
                if (billDetail != null && billDetail.data != null) {
                    // When this list is null the row is neither bound nor titled, so it shows
                    // whatever its layout holds by default.
                    val imgs = billDetail.data!!.beforeConstructionImg
                    if (imgs != null) {
                        BindHelper.bindImgs(activity, holder, imgs)
                        // 设置标题
                        holder.itemView.findViewById<TextView>(R.id.tv_bill_pic_title).text =
                            "施工场地图和效果图"
                    }
                }
            }
        }

        mDelegateAdapter?.addAdapter(imgAdapter)
    }

    /**
     * 联系人
     */
    private fun bindContactView() {
        // A one-item contact section of type VIEW_TYPE_CONTACT, with a chat button and a call
        // button.
        val contactAdapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_contacts,
            1,
            VIEW_TYPE_CONTACT
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val billDetail = mBillDetailModel
                if (billDetail != null && billDetail.data != null) {
                    val billDetailData = billDetail.data
                    BindHelper.bindContact(holder, billDetailData!!)
                    // 设置点击事件
                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_chat)
                        .onClick {
                            // The chat screen gets three extras: the report user id, the
                            // tencentUserID value under the key "userId", and the nickname.
                            val chatParams = arrayOf(
                                "report_userId" to billDetailData.userId,
                                "userId" to billDetailData.tencentUserID,
                                "imNickName" to billDetailData.nickName
                            )
                            // 无网络时只提示，不打开聊天页
                            if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                                showMsg(resources.getString(R.string.str_no_network))
                            } else {
                                // Anko turns the pairs into intent extras and starts
                                // IMChatActivity from the host activity.
                                AnkoInternals.internalStartActivity(
                                    requireActivity(),
                                    IMChatActivity::class.java,
                                    chatParams
                                )
                            }
                        }
                    // 设置点击事件
                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_call)
                        .onClick {
                            // Hands the order's contact field to SystemHelper.callPhone with the
                            // host activity.
                            SystemHelper.callPhone(activity!!, billDetailData.contact)
                        }
                }
            }
        }

        mDelegateAdapter?.addAdapter(contactAdapter)
    }

    /**
     * 总计
     */
    private fun bindTotalView() {
        // A one-item section of type VIEW_TYPE_TOTAL that shows the totals and holds the price
        // input read by defineBill.
        val totalAdapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_offer,
            1,
            VIEW_TYPE_TOTAL
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val billDetail = mBillDetailModel
                if (billDetail != null && billDetail.data != null) {
                    val billDetailData = billDetail.data
                    BindHelper.bindTotal(holder, billDetailData!!)

                    // Saves this row's input for defineBill. When a new row binds after a refresh,
                    // the reference moves to the new view.
                    mEditText = holder.itemView.findViewById(R.id.et_bill_offer_input)

                    // A rebound row drops the listener of its earlier bind before taking a new one.
                    holder.itemView.findViewById<EditText>(R.id.et_bill_offer_input).removeTextChangedListener(mPriceWatcher)
                    // Only afterTextChanged does any work: it copies the whole current text into
                    // mPrice, and a null Editable becomes "".
                    mPriceWatcher = object : TextWatcher {
                            override fun beforeTextChanged(
                                s: CharSequence?,
                                start: Int,
                                count: Int,
                                after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                s: CharSequence?,
                                start: Int,
                                before: Int,
                                count: Int
                            ) {
                            }

                            override fun afterTextChanged(s: Editable?) {
                                mPrice = s?.toString() ?: ""
                            }
                        }
                    // Adds the new watcher to the same input the old one was just removed from, so
                    // each input has one watcher from this code.
                    holder.itemView.findViewById<EditText>(R.id.et_bill_offer_input).addTextChangedListener(mPriceWatcher)
                }
            }
        }
        // Added last, so the totals and price input sit at the bottom of the list.
        mDelegateAdapter?.addAdapter(totalAdapter)
    }

    /**
     * 订单详情
     */
    private fun requestBillDetailAPI(orderNo: String) {

        // Form fields for the detail call: the login token, the order number passed in, and the
        // bill type.
        val params = arrayOf(
            "token" to AccountHelper.getToken(activity),

            "orderNo" to orderNo,

            "type" to mBillType
        )

        // With no context available nothing is sent and no waiting layer appears.
        val contextTmp = obtainContext() ?: return

        val url = "/installmasterorder/detail"

        // On the paths shown here, this handler dismisses the waiting layer itself only in the
        // code-0 and code-500 branches.
        WaitingLayerUtils.waitingShow(contextTmp)

        val requestParams = RequestParams()
        params.forEach {
            requestParams.put(it.first, it.second)
        }
        // Posts the form to the host prefix joined with the path. The handler callbacks receive
        // the raw body as a String.
        HttpUtil.post(
            "$REQUEST_HOST$url",
            requestParams,
            object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, response: String?) {
                    super.onSuccess(statusCode, response)
                    // A null or empty body is reported as missing data and is never parsed.
                    if (response == null || response.isEmpty()) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_data_null),
                            true
                        )
                        return
                    }

                    // Logs the full body at error level, tagged with the endpoint path.
                    Log.e(url, response)

                    // The body is cached before its code is checked, so error envelopes reach
                    // cacheAPI as well.
                    cacheAPI(this, url, response)

                    // The same body is parsed twice: once as the common envelope for code and msg,
                    // and once as FixBillModel, which is kept only when code is 0.
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val commonModel = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }

                    // Because of lazy, this second parse runs only when billObj is first read,
                    // which happens only in the code-0 branch.
                    val billObj by lazy { Gson().fromJson(response, FixBillModel::class.java) }

                    // The branches are checked in order: unparsable, 401, 500, any other non-zero
                    // code, then success. For example, code 401 reports the message and calls
                    // onTokenLose, and code 3 reports the message together with 3.
                    if (commonModel == null) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_data_error) + response,
                            true
                        )
                        return
                    } else if (commonModel.code == 401) {
                        // If obtainContext gives null when the reply arrives, the reply is dropped
                        // without any UI work.
                        if (obtainContext() == null) return
                        onRequestFailedLoading(
                            url,
                            commonModel.msg,
                            true,
                            commonModel.code
                        )
                        onTokenLose()
                        return
                    } else if (commonModel.code == 500) {
                        if (obtainContext() == null) return
                        WaitingLayerUtils.waitingDismiss()
                        // A 500 reply goes to on500Error with -1 rather than the server code.
                        on500Error(url, commonModel.msg, -1)
                        return
                    } else if (commonModel.code != 0) {
                        onRequestFailedLoading(
                            url,
                            commonModel.msg,
                            true,
                            commonModel.code
                        )
                        return
                    }

                    if (obtainContext() == null) return
                    WaitingLayerUtils.waitingDismiss()

                    // Assigned before pageLoadSucceed because onPageLoaded and every row bind read
                    // this field.
                    mBillDetailModel = billObj
                    pageLoadSucceed()
                }

                // The message depends on connectivity when the failure happens: offline gives the
                // no-network text, otherwise the no-response text.
                override fun onFailure(throwable: Throwable, response: String?) {
                    super.onFailure(throwable, response)
                    if (!NetworkHelper.isNetworkAvailable(contextTmp)) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_no_network),
                            true
                        )
                    } else {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_server_no_response),
                            true
                        )
                    }
                }
            })
    }

    /**
     * 订单定价
     */
    private fun defineBill() {
        // Reads the input directly instead of relying on the watcher. A missing input gives "0",
        // and an empty input gives "" and the prompt below. For example, typing 150 produces a
        // dialog asking to confirm 150.
        val price = mEditText?.text?.toString() ?: "0"

        mPrice = price

        if (mPrice.isEmpty()) {
            showMsg("请填写价格后提交修改！")
            return
        }

        // The price is sent only when the right-hand button is pressed; cancelling or tapping
        // outside sends nothing.
        HintDialog.Builder(
            activity!!
        )
            .addCancelable(true)
            .addCanceledOnTouchOutside(true)
            .addTitle("提示")
            .addContent("是否确认修改价格为${mPrice}元？")
            .addLeftButton("取消")
            .addRightButton("确定") {
                // Sends the id and the price checked just above as orderNo and modifyPrice.
                requestDefineAPI(mBillId, mPrice)
            }
            .show()
    }

    /**
     * 订单执行
     */
    private fun startAction() {
        // Starting work sends the request at once, with no confirmation step, unlike pricing and
        // closing.
        requestStartBillAPI()
    }

    /**
     * 订单定价
     */
    private fun requestDefineAPI(orderNo: String, price: String) {

        // The form sends token, orderNo and modifyPrice, with the price as the raw entered text.
        val params = arrayOf(
            "token" to AccountHelper.getToken(activity),

            "orderNo" to orderNo,

            "modifyPrice" to price
        )

        // With no context available the request is skipped and the user sees no response.
        val contextTmp = obtainContext() ?: return

        val url = "/installmasterorder/modifyPrice"

        WaitingLayerUtils.waitingShow(contextTmp)

        val requestParams = RequestParams()
        params.forEach {
            requestParams.put(it.first, it.second)
        }
        HttpUtil.post(
            "$REQUEST_HOST$url",
            requestParams,
            object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, response: String?) {
                    super.onSuccess(statusCode, response)
                    // An empty reply counts as missing data, so the page is not reloaded.
                    if (response == null || response.isEmpty()) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_data_null),
                            true
                        )
                        return
                    }

                    Log.e(url, response)

                    // As with the detail call, the body is cached before its envelope code is
                    // checked.
                    cacheAPI(this, url, response)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val commonModel = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }


                    // The same envelope handling as the detail call; only the code-0 branch
                    // differs.
                    if (commonModel == null) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_data_error) + response,
                            true
                        )
                        return
                    } else if (commonModel.code == 401) {
                        if (obtainContext() == null) return
                        onRequestFailedLoading(
                            url,
                            commonModel.msg,
                            true,
                            commonModel.code
                        )
                        onTokenLose()
                        return
                    } else if (commonModel.code == 500) {
                        if (obtainContext() == null) return
                        WaitingLayerUtils.waitingDismiss()
                        on500Error(url, commonModel.msg, -1)
                        return
                    } else if (commonModel.code != 0) {
                        onRequestFailedLoading(
                            url,
                            commonModel.msg,
                            true,
                            commonModel.code
                        )
                        return
                    }

                    if (obtainContext() == null) return
                    WaitingLayerUtils.waitingDismiss()

                    // Shows the server's message and then reloads the detail, so the status,
                    // labels and rows reflect the new price.
                    showMsg(commonModel.msg)

                    refreshPage()
                }

                override fun onFailure(throwable: Throwable, response: String?) {
                    super.onFailure(throwable, response)
                    if (!NetworkHelper.isNetworkAvailable(contextTmp)) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_no_network),
                            true
                        )
                    } else {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_server_no_response),
                            true
                        )
                    }
                }
            })
    }

    /**
     * 关闭订单
     */
    fun requestCloseBillAPI() {

        // Closing sends only the token and the order id held in mBillId.
        val params = arrayOf(
            "token" to AccountHelper.getToken(activity),

            "orderNo" to mBillId
        )

        val contextTmp = obtainContext() ?: return

        // The plain close endpoint, used when the order's status is 0 at the moment the user
        // confirms.
        val url = "/installmasterorder/orderClose"

        WaitingLayerUtils.waitingShow(contextTmp)

        val requestParams = RequestParams()
        params.forEach {
            requestParams.put(it.first, it.second)
        }
        HttpUtil.post(
            "$REQUEST_HOST$url",
            requestParams,
            object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, response: String?) {
                    super.onSuccess(statusCode, response)
                    if (response == null || response.isEmpty()) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_data_null),
                            true
                        )
                        return
                    }

                    Log.e(url, response)

                    // The reply body is cached before its code is checked.
                    cacheAPI(this, url, response)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val commonModel = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }


                    // The same four-way envelope check as the other requests.
                    if (commonModel == null) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_data_error) + response,
                            true
                        )
                        return
                    } else if (commonModel.code == 401) {
                        if (obtainContext() == null) return
                        onRequestFailedLoading(
                            url,
                            commonModel.msg,
                            true,
                            commonModel.code
                        )
                        onTokenLose()
                        return
                    } else if (commonModel.code == 500) {
                        if (obtainContext() == null) return
                        WaitingLayerUtils.waitingDismiss()
                        on500Error(url, commonModel.msg, -1)
                        return
                    } else if (commonModel.code != 0) {
                        onRequestFailedLoading(
                            url,
                            commonModel.msg,
                            true,
                            commonModel.code
                        )
                        return
                    }

                    if (obtainContext() == null) return
                    WaitingLayerUtils.waitingDismiss()

                    // The server's message is shown before the host activity closes.
                    showMsg(commonModel.msg)

                    // A successful close ends the host activity instead of refreshing this page.
                    activity?.finish()
                }

                override fun onFailure(throwable: Throwable, response: String?) {
                    super.onFailure(throwable, response)
                    if (!NetworkHelper.isNetworkAvailable(contextTmp)) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_no_network),
                            true
                        )
                    } else {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_server_no_response),
                            true
                        )
                    }
                }
            })
    }

    /**
     * 关闭订单Plus
     */
    fun requestClosePlusBillAPI() {

        // Refund-close sends the same two fields as the plain close.
        val params = arrayOf(
            "token" to AccountHelper.getToken(activity),

            "orderNo" to mBillId
        )

        val contextTmp = obtainContext() ?: return

        // Used for a confirmed close whenever the status is anything other than 0.
        val url = "/weixinPay/closeOrderRefundMoney"

        WaitingLayerUtils.waitingShow(contextTmp)

        val requestParams = RequestParams()
        params.forEach {
            requestParams.put(it.first, it.second)
        }
        HttpUtil.post(
            "$REQUEST_HOST$url",
            requestParams,
            object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, response: String?) {
                    super.onSuccess(statusCode, response)
                    if (response == null || response.isEmpty()) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_data_null),
                            true
                        )
                        return
                    }

                    Log.e(url, response)

                    cacheAPI(this, url, response)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val commonModel = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }


                    // The envelope is checked exactly as in the plain close call.
                    if (commonModel == null) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_data_error) + response,
                            true
                        )
                        return
                    } else if (commonModel.code == 401) {
                        if (obtainContext() == null) return
                        onRequestFailedLoading(
                            url,
                            commonModel.msg,
                            true,
                            commonModel.code
                        )
                        onTokenLose()
                        return
                    } else if (commonModel.code == 500) {
                        if (obtainContext() == null) return
                        WaitingLayerUtils.waitingDismiss()
                        on500Error(url, commonModel.msg, -1)
                        return
                    } else if (commonModel.code != 0) {
                        onRequestFailedLoading(
                            url,
                            commonModel.msg,
                            true,
                            commonModel.code
                        )
                        return
                    }

                    if (obtainContext() == null) return
                    WaitingLayerUtils.waitingDismiss()

                    showMsg(commonModel.msg)

                    // A successful refund-close also ends the host activity.
                    activity?.finish()
                }

                override fun onFailure(throwable: Throwable, response: String?) {
                    super.onFailure(throwable, response)
                    if (!NetworkHelper.isNetworkAvailable(contextTmp)) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_no_network),
                            true
                        )
                    } else {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_server_no_response),
                            true
                        )
                    }
                }
            })
    }

    /**
     * 订单开始执行
     */
    private fun requestStartBillAPI() {

        // Start-work sends only the token and the order id.
        val params = arrayOf(
            "token" to AccountHelper.getToken(activity),

            "orderNo" to mBillId
        )

        val contextTmp = obtainContext() ?: return

        // Reached only from the status-1 button action, through startAction.
        val url = "/installmasterorder/orderStartWork"

        WaitingLayerUtils.waitingShow(contextTmp)

        val requestParams = RequestParams()
        params.forEach {
            requestParams.put(it.first, it.second)
        }
        HttpUtil.post(
            "$REQUEST_HOST$url",
            requestParams,
            object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, response: String?) {
                    super.onSuccess(statusCode, response)
                    if (response == null || response.isEmpty()) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_data_null),
                            true
                        )
                        return
                    }

                    Log.e(url, response)

                    cacheAPI(this, url, response)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val commonModel = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }


                    // The same envelope order: unparsable, 401, 500, other non-zero, success.
                    if (commonModel == null) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_data_error) + response,
                            true
                        )
                        return
                    } else if (commonModel.code == 401) {
                        if (obtainContext() == null) return
                        onRequestFailedLoading(
                            url,
                            commonModel.msg,
                            true,
                            commonModel.code
                        )
                        onTokenLose()
                        return
                    } else if (commonModel.code == 500) {
                        if (obtainContext() == null) return
                        WaitingLayerUtils.waitingDismiss()
                        on500Error(url, commonModel.msg, -1)
                        return
                    } else if (commonModel.code != 0) {
                        onRequestFailedLoading(
                            url,
                            commonModel.msg,
                            true,
                            commonModel.code
                        )
                        return
                    }

                    if (obtainContext() == null) return
                    WaitingLayerUtils.waitingDismiss()

                    showMsg(commonModel.msg)

                    // A successful start ends the host activity rather than reloading this page.
                    activity?.finish()
                }

                // As in every request here, the failure message depends only on the connectivity
                // check.
                override fun onFailure(throwable: Throwable, response: String?) {
                    super.onFailure(throwable, response)
                    if (!NetworkHelper.isNetworkAvailable(contextTmp)) {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_no_network),
                            true
                        )
                    } else {
                        onRequestFailedLoading(
                            url,
                            contextTmp.getString(R.string.str_server_no_response),
                            true
                        )
                    }
                }
            })
    }

}
