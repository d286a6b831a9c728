/*
 * Shows one status tab of repair orders as a paged list with pull-to-refresh and load-more,
 * fetching pages over HTTP and appending one child adapter per page. refreshPage empties the list
 * and requests page 1, while load-more raises mPage and requests the next page. requestFixBillAPI
 * parses the reply into mFixBillListModel and calls pageLoadSucceed, which stops the matching
 * indicator and hands off to onPageLoaded and bindBillViews. Failures reach pageLoadFailed, which
 * steps mPage back when a load-more failed. mPage is the shared state that ties these steps
 * together and is used to drop late replies.
 */
package com.quaritix.gphfix.main.bill.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.GPHDelegateAdapter
import com.quaritix.gphfix.base.IMultipleStatusPage
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.bill.detail.BillDetailActivity
import com.quaritix.gphfix.model.FixBillListModel
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 页面名称     :服务订单管理列表页面
 * 描述         :服务订单管理列表页面
 */
class FixBillListFragment : BaseFragment(), IMultipleStatusPage {

    companion object {

        /**
         * Serves both as the view type each page adapter declares and as the key the recycled pool
         * is capped on, so the two uses must stay equal.
         */
        private const val VIEW_TYPE_BILL_LIST = 16

        //订单状态 -1:结算中 1:待确定 2:服务中 3:待验收 4:已完成 5:已关闭
        const val TYPE_STATUS_SETTLEMENT = "-1"
        /**
         * Being empty, this is sent as an empty orderStatus value; TYPE_STATUS_SETTLEMENT is the
         * only code sent under a different key.
         */
        const val TYPE_STATUS_ALL = ""
        const val TYPE_STATUS_ING = "1"
        const val TYPE_STATUS_PAY = "2"
        const val TYPE_STATUS_RECEIVE = "3"
        const val TYPE_STATUS_FINISHED = "4"
        const val TYPE_STATUS_CLOSED = "5"

        /**
         * Puts the status code in the arguments under the same key initData reads. If the keys
         * differ, the fragment falls back to TYPE_STATUS_ALL.
         */
        fun newInstance(type: String): FixBillListFragment {
            val fragment = FixBillListFragment()
            val bundle = Bundle()
            bundle.putString("FixBillListFragment.type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Holds one child adapter per loaded page: bindBillViews appends to it and refreshPage empties
     * it.
     */
    private var mDelegateAdapter: DelegateAdapter? = null

    /**
     * Chosen once from the arguments and used as the filter in every request.
     */
    private var mType = TYPE_STATUS_ALL
    private var mIsHidden = true
    /**
     * Raised before each load-more, lowered again by a failed load-more, and reset to 1 by
     * refreshPage. requestFixBillAPI takes a copy so it can recognise stale replies.
     */
    private var mPage = 1           //页码
    /**
     * Sent as the page size, and also the threshold below which bindBillViews marks the list as
     * finished.
     */
    private var mLimit = 10         //条目数量

    override fun bindLayoutRes(): Int {
        return R.layout.fragment_fix_bill_list
    }

    override fun initData() {
        // Without arguments, mType keeps TYPE_STATUS_ALL.
        arguments?.let {
            mType = it.getString("FixBillListFragment.type", TYPE_STATUS_ALL)
        }
    }

    override fun bindData() {
        // activity!! throws if the fragment is not attached when views are bound.
        val layoutManager = VirtualLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.rv_fragment_fix_bill_list).layoutManager = layoutManager
        val recycledViewPool = RecyclerView.RecycledViewPool()
        requireView().findViewById<RecyclerView>(R.id.rv_fragment_fix_bill_list).setRecycledViewPool(recycledViewPool)
        // At most 10 spare item views of the bill type are kept for reuse across all the page
        // adapters.
        recycledViewPool.setMaxRecycledViews(VIEW_TYPE_BILL_LIST, 10)
        mDelegateAdapter = DelegateAdapter(layoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_fragment_fix_bill_list).adapter = mDelegateAdapter
        // Pull-to-refresh always starts over from page 1 rather than reloading the current page.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshPage()
            }
        })
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // loadPage reads mPage when building the request, so the increment must happen
                // first. pageLoadFailed steps it back.
                ++mPage
                loadPage()
            }
        })
    }

    /**
     * Runs on resume, on being shown again and on pull-to-refresh. When offline it returns before
     * clearing, so the rows already shown stay on screen.
     */
    override fun refreshPage() {
        //检测网络
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        // The list is emptied before page 1 is requested, so a new first page does not pile on top
        // of older page adapters.
        mDelegateAdapter?.clear()
        //刷新页面状态（解决“已加载全部”的问题）
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list)?.setNoMoreData(false)
        // A load-more still in flight is given up: its indicator ends here and its late reply is
        // dropped.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list)?.finishLoadMore(false)
        // Resetting here is what makes any reply to an older load-more fail the page check in
        // requestFixBillAPI.
        mPage = 1
        loadPage()
    }

    override fun pageLoadFailed(errorMsg: String?) {
        // A null or empty message shows nothing; only the indicator is stopped.
        if (errorMsg != null && errorMsg.isNotEmpty()) {
            showMsg(errorMsg)
        }
        // The indicator in flight decides which one ends. A failed load-more asks for the same page
        // again next time.
        if (requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list)?.isLoading != true) {
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list)?.finishRefresh(false)
        } else {
            mPage--
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list)?.finishLoadMore(false)
        }
    }

    /**
     * A first page can only come from a refresh, so mPage alone decides which indicator to end.
     */
    override fun pageLoadSucceed() {
        if (mPage == 1) {
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list)?.finishRefresh(true)
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list)?.finishLoadMore(true)
        }
        onPageLoaded()
    }

    //HTTP请求
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        // Only the message is used; url and jsonCode are ignored here.
        pageLoadFailed(msg)
    }

    private fun loadPage() {
        requestFixBillAPI()
    }

    /**
     * The empty view is only considered for page 1. A later page with zero rows still hides it and
     * goes to bindBillViews, which then sets no-more-data because 0 is below mLimit.
     */
    private fun onPageLoaded() {
        if (mPage == 1) {
            val dataSet = mFixBillListModel?.data
            val arraySize = if (null == dataSet) 0 else dataSet.size
            if (arraySize < 1) {
                requireView().findViewById<TextView>(R.id.tv_fix_bill_empty)?.visibility = View.VISIBLE
                return
            }
        }
        requireView().findViewById<TextView>(R.id.tv_fix_bill_empty)?.visibility = View.GONE
        bindBillViews()
    }

    /**
     * Builds one child adapter from the latest page only. mFixBillListModel holds only that reply,
     * so earlier pages live on in their own adapters.
     */
    private fun bindBillViews() {
        if (activity == null) {
            return
        }
        val dataSet = mFixBillListModel?.data

        dataSet?.let { billListModels ->
            if (billListModels.size < mLimit) {
                requireView().findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list)?.setNoMoreData(true)
            }
            // The item count is this page's row count, and every row uses the shared view type and
            // the item_mine_bill layout.
            val adapter: GPHDelegateAdapter = object : GPHDelegateAdapter(
                activity as Context, LinearLayoutHelper(), R.layout.item_mine_bill,
                billListModels.size, VIEW_TYPE_BILL_LIST
            ) {
                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)
                    // position indexes only this page's list captured by the closure, not the
                    // whole list on screen.
                    val model = billListModels[position]
                    val sb = StringBuilder()
                    holder.itemView.findViewById<TextView>(R.id.tv_mine_bill_title).text = model.projectName.toString()
                    holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_type).text = "(${model.type})"
                    holder.itemView.findViewById<TextView>(R.id.tv_mine_bill_status).text =
                        when (model.orderStatus.toString()) {
                            TYPE_STATUS_ING -> "待确定"
                            TYPE_STATUS_PAY -> "服务中"
                            TYPE_STATUS_RECEIVE -> "待验收"
                            TYPE_STATUS_CLOSED -> "已关闭"
                            else -> "已完成"
                        }
                    holder.itemView.findViewById<TextView>(R.id.tv_mine_bill_date).text =
                        sb.append("施工时间：").append(model.startWorkTime).toString()
                    sb.clear()
                    holder.itemView.findViewById<TextView>(R.id.tv_mine_bill_address).text =
                        sb.append("施工地址：").append(model.detailedAddress).toString()
                    sb.clear()
                    holder.itemView.findViewById<TextView>(R.id.tv_mine_bill_number).text =
                        sb.append("订单编号：").append(model.orderNo).toString()
                    sb.clear()
                    holder.itemView.findViewById<TextView>(R.id.tv_mine_bill_contacts).text =
                        sb.append("联系人：").append(model.linkman).toString()
                    sb.clear()
                    holder.itemView.findViewById<TextView>(R.id.tv_mine_bill_phone).text =
                        sb.append("联系电话：").append(model.contact).toString()
                    sb.clear()
                    holder.itemView.findViewById<TextView>(R.id.tv_mine_bill_rob).text = "查看"
                    // 点击条目：有网络时打开订单详情，否则提示无网络
                    holder.itemView.onClick {
                        when (model.orderStatus.toString()) {
                            TYPE_STATUS_ING -> {
                                val params = arrayOf(
                                    Pair("orderType", model.type),
                                    Pair("billType", "待确定"),
                                    Pair("billId", model.orderNo)
                                )
                                if (!NetworkHelper.isNetworkAvailable(this@FixBillListFragment.activity!!)) {
                                    this@FixBillListFragment.showMsg(this@FixBillListFragment.resources.getString(R.string.str_no_network))
                                } else {
                                    AnkoInternals.internalStartActivity(
                                        this@FixBillListFragment.requireActivity(),
                                        BillDetailActivity::class.java,
                                        params
                                    )
                                }
                            }
                            TYPE_STATUS_PAY -> {
                                val params = arrayOf(
                                    Pair("orderType", model.type),
                                    Pair("billType", "服务中"),
                                    Pair("billId", model.orderNo)
                                )
                                if (!NetworkHelper.isNetworkAvailable(this@FixBillListFragment.activity!!)) {
                                    this@FixBillListFragment.showMsg(this@FixBillListFragment.resources.getString(R.string.str_no_network))
                                } else {
                                    AnkoInternals.internalStartActivity(
                                        this@FixBillListFragment.requireActivity(),
                                        BillDetailActivity::class.java,
                                        params
                                    )
                                }
                            }
                            TYPE_STATUS_RECEIVE -> {
                                val params = arrayOf(
                                    Pair("orderType", model.type),
                                    Pair("billType", "待验收"),
                                    Pair("billId", model.orderNo)
                                )
                                if (!NetworkHelper.isNetworkAvailable(this@FixBillListFragment.activity!!)) {
                                    this@FixBillListFragment.showMsg(this@FixBillListFragment.resources.getString(R.string.str_no_network))
                                } else {
                                    AnkoInternals.internalStartActivity(
                                        this@FixBillListFragment.requireActivity(),
                                        BillDetailActivity::class.java,
                                        params
                                    )
                                }
                            }
                            TYPE_STATUS_CLOSED -> {
                                val params = arrayOf(
                                    Pair("orderType", model.type),
                                    Pair("billType", "已关闭"),
                                    Pair("billId", model.orderNo)
                                )
                                if (!NetworkHelper.isNetworkAvailable(this@FixBillListFragment.activity!!)) {
                                    this@FixBillListFragment.showMsg(this@FixBillListFragment.resources.getString(R.string.str_no_network))
                                } else {
                                    AnkoInternals.internalStartActivity(
                                        this@FixBillListFragment.requireActivity(),
                                        BillDetailActivity::class.java,
                                        params
                                    )
                                }
                            }
                            else -> {
                                val params = arrayOf(
                                    Pair("orderType", model.type),
                                    Pair("billType", "已完成"),
                                    Pair("billId", model.orderNo)
                                )
                                if (!NetworkHelper.isNetworkAvailable(this@FixBillListFragment.activity!!)) {
                                    this@FixBillListFragment.showMsg(this@FixBillListFragment.resources.getString(R.string.str_no_network))
                                } else {
                                    AnkoInternals.internalStartActivity(
                                        this@FixBillListFragment.requireActivity(),
                                        BillDetailActivity::class.java,
                                        params
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Each page becomes a new section appended after the earlier ones.
            mDelegateAdapter?.addAdapter(adapter)
            // Only the first page triggers a full notifyDataSetChanged; later pages rely on
            // addAdapter alone.
            if (mPage == 1) {
                mDelegateAdapter?.notifyDataSetChanged()
            }
        }

    }


    //页面Lifecycle
    override fun onResume() {
        // Every resume refreshes, so coming back from the detail screen reloads from page 1 and
        // loses the scroll depth.
        super.onResume()
        refreshPage()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        mIsHidden = hidden
        // Becoming hidden does nothing; only being shown again triggers a reload.
        if (!hidden) {
            refreshPage()
        }
    }

    /**
     * Replaced by each successful reply and read by onPageLoaded and bindBillViews straight after.
     */
    private var mFixBillListModel: FixBillListModel? = null

    private fun requestFixBillAPI() {
        // The page number at request time is kept so the success path can compare it with mPage
        // when the reply arrives.
        val page = mPage
        val pairs = arrayOf(
            Pair("page", mPage.toString()),
            Pair("limit", mLimit.toString()),
            if ("-1" == mType) {
                Pair("type", "1")
            } else {
                Pair("orderStatus", mType)
            },
            Pair("token", AccountHelper.getToken(activity as Context))
        )
        // When obtainContext yields null, no request is sent, and the refresh or load-more
        // indicator is not stopped here.
        obtainContext()?.let { context ->
            val url = "/installmasterorder/getMasterOrderList"
            val params = RequestParams()
            pairs.forEach { pair ->
                params.put(pair.first, pair.second)
            }
            HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {

                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    // A null or empty body is reported as no data instead of being parsed.
                    if (content == null || content.isEmpty()) {
                        this@FixBillListFragment.onRequestFailedLoading(
                            url,
                            context.getString(R.string.str_data_null),
                            false
                        )
                    } else {
                        Log.e(url, content)
                        cacheAPI(this, url, content)
                        // The body is parsed twice. ResponseModel supplies code and msg, and
                        // FixBillListModel supplies the list data. A body that is not JSON, such
                        // as a proxy's error page, parses to null.
                        val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                        // Built lazily, so the second parse only happens when the code is 0 and
                        // the list is actually used.
                        val listModel by lazy { Gson().fromJson(content, FixBillListModel::class.java) }
                        if (responseModel == null) {
                            this@FixBillListFragment.onRequestFailedLoading(
                                url,
                                context.getString(R.string.str_data_error) + content,
                                false
                            )
                        } else {
                            // 401 reports the message and then calls onTokenLose; each branch
                            // returns early if obtainContext gives null.
                            if (responseModel.code == 401) {
                                obtainContext() ?: return
                                this@FixBillListFragment.onRequestFailedLoading(
                                    url,
                                    responseModel.msg,
                                    false,
                                    responseModel.code
                                )
                                onTokenLose()
                            } else if (responseModel.code == 500) {
                                obtainContext() ?: return
                                // 500 goes to on500Error with -1 rather than through
                                // onRequestFailedLoading.
                                on500Error(url, responseModel.msg, -1)
                            } else if (responseModel.code == 0) {
                                obtainContext() ?: return
                                // A reply for a page that a refresh has since started over from
                                // is dropped.
                                if (page != mPage) return
                                mFixBillListModel = listModel
                                pageLoadSucceed()
                            } else {
                                // Any other code is passed on with the server's message and code.
                                this@FixBillListFragment.onRequestFailedLoading(
                                    url,
                                    responseModel.msg,
                                    false,
                                    responseModel.code
                                )
                            }
                        }
                    }
                }

                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)
                    Log.e("onFailure", content ?: "")
                    // A transport failure is worded as either no network or no server response,
                    // depending on connectivity at the moment it fails.
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        this@FixBillListFragment.onRequestFailedLoading(url, context.getString(R.string.str_no_network), false)
                    } else {
                        this@FixBillListFragment.onRequestFailedLoading(
                            url,
                            context.getString(R.string.str_server_no_response),
                            false
                        )
                    }
                }
            })
        }
    }

}
