/*
 * Shows a paged pool of orders in a RecyclerView, offers a three-level picker for the work area,
 * and shows a count of appointed orders on a badge. The RecyclerView uses a VirtualLayoutManager
 * with a DelegateAdapter that holds one header adapter and then one child adapter per loaded page.
 * Pull-to-refresh, onResume and becoming unhidden call refreshPage, while load-more advances
 * mPage; both then reach requestBillPoolAPI. A good reply is stored in mBillPoolModel and goes
 * through pageLoadSucceed and onPageLoaded into bindTitleViews and bindBillListViews. mPage,
 * mBillPoolModel and mHeaderAdapter are shared across these steps, so they must change together
 * with the adapter list.
 */
package com.quaritix.gphfix.main.home

import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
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
import com.quaritix.gphfix.model.BillPoolModel
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.AddressLeftBean
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.DateHelper
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.quaritix.reslib.widget.selector.view.BottomDialog
import com.quaritix.reslib.widget.selector.view.DataProvider
import com.quaritix.reslib.widget.selector.view.ISelectAble
import com.quaritix.reslib.widget.selector.view.Selector
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

class HomeFragment : BaseFragment(), IMultipleStatusPage {

    /**
     * Holds the header adapter followed by one child adapter for each page loaded since the last
     * clear. refreshPage and a successful page-1 reply empty it.
     */
    var mDelegateAdapter: DelegateAdapter? = null
    /**
     * Null means the header is not in mDelegateAdapter. bindTitleViews adds a header only while
     * this is null, so every clear of the delegate also resets it to null.
     */
    var mHeaderAdapter: GPHDelegateAdapter? = null
    /**
     * One-based page index sent as "page". pageLoadSucceed, onPageLoaded and bindTitleViews also
     * read it to tell a first page from a load-more.
     */
    var mPage = 1
    /**
     * Holds only the most recent page's parsed reply and is replaced on each success. The header
     * reads its todayOrderNum each time the header is bound.
     */
    var mBillPoolModel: BillPoolModel? = null
    /**
     * Page size sent as "limit". A page with fewer items than this ends paging; for example, 7
     * items is less than 10, so setNoMoreData(true) is called.
     */
    private var mLimit = 10
    /**
     * Built on the first tap of the toolbar location and then shown again as is, so the picker
     * keeps its earlier state.
     */
    private var mAddressPickerDialog: BottomDialog? = null
    /**
     * Names of the chosen province, city and area. requestChangeAreaAPI sends these; the adcode
     * fields below keep the ids of the same selections.
     */
    private var mProvince: String = ""
    private var mCity: String = ""
    private var mArea: String = ""
    private var mProvinceAdCode: String = ""
    private var mCityAdCode: String = ""
    private var mAreaAdCode: String = ""

    companion object {
        /**
         * View types shared by the adapters and the recycled pool, which keeps at most 1 spare
         * title view and 10 spare list views.
         */
        private const val VIEW_TYPE_TITLE = 0x10
        private const val VIEW_TYPE_LIST = 0x11
        var INSTANCE: HomeFragment? = null
    }

    /**
     * Layout that BaseFragment inflates for this fragment.
     */
    override fun bindLayoutRes(): Int = R.layout.fragment_home

    /**
     * Only wires views and listeners and loads no data; the first request comes from onResume. It
     * uses activity!! and requireView(), so it must run while the fragment is attached and its
     * view exists.
     */
    override fun bindData() {
        val layoutManager = VirtualLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.rv_home_gfix).layoutManager = layoutManager
        val recycledViewPool = RecyclerView.RecycledViewPool()
        // A pool owned by this RecyclerView, so the caps set below apply to these two view types
        // here.
        requireView().findViewById<RecyclerView>(R.id.rv_home_gfix).setRecycledViewPool(recycledViewPool)
        recycledViewPool.setMaxRecycledViews(VIEW_TYPE_TITLE, 1)
        recycledViewPool.setMaxRecycledViews(VIEW_TYPE_LIST, 10)

        mDelegateAdapter = DelegateAdapter(layoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_home_gfix).adapter = mDelegateAdapter

        // Pull-to-refresh starts again from page 1 and drops everything already shown.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).setOnRefreshListener {
            refreshPage()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).setOnLoadMoreListener {
            // The page number is advanced before the request is sent. pageLoadSucceed reads mPage
            // to choose between finishing a refresh (page 1) and finishing a load-more;
            // pageLoadFailed steps it back.
            mPage += 1
            loadPage()
        }
        // The order entry opens AssignmentActivity only when the network is up; otherwise it shows
        // the no-network message.
        requireView().findViewById<ConstraintLayout>(R.id.cl_order).setOnClickListener {
            if (NetworkHelper.isNetworkAvailable(activity!!)) {
                AnkoInternals.internalStartActivity(requireActivity(), AssignmentActivity::class.java, emptyArray())
            } else {
                showMsg(resources.getString(R.string.str_no_network))
            }
        }
        // The companion holds this fragment from the first bindData until it is destroyed.
        INSTANCE = this
    }

    /**
     * Clears the static reference before the base class tears down, so later readers of INSTANCE
     * see null.
     */
    override fun onDestroy() {
        INSTANCE = null
        super.onDestroy()
    }

    /**
     * With no network the current list is left as it is, and only the failure path runs. Because
     * no load-more is active, that path shows the empty text and ends the refresh indicator.
     * Otherwise the list is emptied at once and page 1 is requested.
     */
    override fun refreshPage() {
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        // Must be reset together with the clear. A stale non-null header would stop bindTitleViews
        // from adding the header back to the emptied delegate.
        mHeaderAdapter = null
        mDelegateAdapter?.clear()
        // Re-enables load-more, which a short or empty earlier page may have switched off.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).setNoMoreData(false)
        // A load-more still in flight is given up: its indicator ends here and its late reply is
        // dropped.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).finishLoadMore(false)
        mPage = 1
        loadPage()
    }

    /**
     * Branches on whether the footer is loading. For example, if a load-more for page 3 fails,
     * mPage goes back to 2, so the next pull asks for 3 again.
     */
    override fun pageLoadFailed(errorMsg: String?) {
        // A null or empty message shows nothing, but the indicator is still finished below.
        if (errorMsg != null && errorMsg.isNotEmpty()) {
            showMsg(errorMsg)
        }
        // A failed refresh shows the empty text as well; a failed load-more asks for the same page
        // again next time.
        if (!requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).isLoading) {
            requireView().findViewById<TextView>(R.id.tv_home_empty).visibility = View.VISIBLE
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).finishRefresh(false)
        } else {
            mPage--
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).finishLoadMore(false)
        }
    }

    /**
     * Ends the indicator that matches the page just loaded, then binds views. For page 1 the empty
     * text may be shown again in onPageLoaded.
     */
    override fun pageLoadSucceed() {
        requireView().findViewById<TextView>(R.id.tv_home_empty).visibility = View.GONE
        if (mPage == 1) {
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).finishRefresh(true)
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).finishLoadMore(true)
        }
        onPageLoaded()
    }

    /**
     * Every failure routed through this callback is handled as a page load failure; the url and
     * code are not looked at.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    /**
     * Each time a hide/show transaction shows this fragment again, the list reloads from page 1.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshPage()
        }
    }

    /**
     * Only forwards to the base class; reloads depend on onResume and onHiddenChanged.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Each resume reloads page 1 and the badge count. Overlapping page-1 requests do not duplicate
     * rows, because a page-1 success clears the delegate before it binds.
     */
    override fun onResume() {
        super.onResume()
        refreshPage()
        requestgetMasterAppointOrderAPI()
    }

    /**
     * Single place where a page request is issued, used by both refresh and load-more.
     */
    private fun loadPage() {
        requestBillPoolAPI()
    }

    /**
     * Does nothing when no model is stored. The toolbar click is assigned again on each load and
     * replaces the previous listener. Example: page 1 with data null or of size 0 shows the empty
     * text, ends paging and adds no list adapter. An empty later page still reaches
     * bindBillListViews.
     */
    private fun onPageLoaded() {
        if (mBillPoolModel == null) {
            return
        }
        requireView().findViewById<TextView>(R.id.tv_home_toolbar_local).onClick { showAddressPickerPop() }
        bindTitleViews()
        if (mPage == 1 && (mBillPoolModel?.data?.size ?: 0) < 1) {
            requireView().findViewById<TextView>(R.id.tv_home_empty).visibility = View.VISIBLE
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).setNoMoreData(true)
            return
        }
        bindBillListViews()
    }

    /**
     * A second tap shows the existing dialog and does not rebuild the selector.
     */
    private fun showAddressPickerPop() {
        if (mAddressPickerDialog != null) {
            mAddressPickerDialog?.show()
            return
        }
        // Three levels, matching the three selections that the listener below requires.
        val selector = Selector(activity, 3)
        selector.setDataProvider(object : DataProvider {
            // Called for each level the user opens. Level 0 asks for arealevel 1, and deeper
            // levels send the received index as adcode. The reply is checked like the other
            // requests in this class.
            override fun provideData(deep: Int, index: Int, receiver: DataProvider.DataReceiver) {
                val url = "/gaodeaddresscode/getCityList"
                val isLoading = false
                val pairs = arrayOf(if (deep == 0) Pair("arealevel", 1.toString()) else Pair("adcode", index.toString()))
                // Without a context no request is sent and the receiver is never called for that
                // level.
                val context = obtainContext() ?: return
                val params = RequestParams()
                for (pair in pairs) {
                    params.put(pair.first, pair.second)
                }
                HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, content: String?) {
                        super.onSuccess(statusCode, content)
                        if (content == null || content.isEmpty()) {
                            onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_null), isLoading)
                            return
                        }
                        Log.e(url, content)
                        cacheAPI(url, content)
                        val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                        val addressLeftBean by lazy { Gson().fromJson(content, AddressLeftBean::class.java) }
                        if (model == null) {
                            onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_error) + content, isLoading)
                            return
                        }
                        if (model.code == 401) {
                            if (obtainContext() == null) {
                                return
                            }
                            onRequestFailedLoading(url, model.msg, isLoading, model.code)
                            onTokenLose()
                            return
                        }
                        if (model.code == 500) {
                            if (obtainContext() == null) {
                                return
                            }
                            if (isLoading) {
                                WaitingLayerUtils.waitingDismiss()
                            }
                            on500Error(url, model.msg, -1)
                            return
                        }
                        if (model.code != 0) {
                            onRequestFailedLoading(url, model.msg, isLoading, model.code)
                            return
                        }
                        if (obtainContext() == null) {
                            return
                        }
                        if (isLoading) {
                            WaitingLayerUtils.waitingDismiss()
                        }
                        // When the list is empty the receiver is not called, so that level
                        // receives no items.
                        if (addressLeftBean.data.size >= 1) {
                            // Example: a top-level reply with 35 entries gives 34 items, from
                            // index 1 to 34. A deeper reply with 12 entries gives 12 items.
                            val list = ArrayList<ISelectAble>(addressLeftBean.data.size)
                            // the first entry of the top level is skipped
                            for (j in (if (deep == 0) 1 else 0) until addressLeftBean.data.size) {
                                // Each item reads its name and adcode from the parsed reply
                                // whenever it is asked. It returns itself as its argument, and its
                                // id is what the listener later stores as the adcode.
                                list.add(object : ISelectAble {
                                    override fun getName(): String = addressLeftBean.data[j].name

                                    override fun getId(): Int = addressLeftBean.data[j].adcode

                                    override fun getArg(): ISelectAble = this

                                })
                            }
                            receiver.send(list, deep)
                        }
                    }

                    override fun onFailure(error: Throwable, content: String?) {
                        super.onFailure(error, content)
                        Log.e("onFailure", content ?: "")
                        if (!NetworkHelper.isNetworkAvailable(context)) {
                            onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_no_network), isLoading)
                            return
                        }
                        onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_server_no_response), isLoading)
                    }
                })
            }
        })
        // With fewer than three levels chosen, the dialog just closes and nothing is stored or
        // sent. With all three, names and ids are stored before the area request so that it reads
        // the new values.
        selector.setSelectedListener {
            if (it.size < 3) {
                mAddressPickerDialog?.dismiss()
                return@setSelectedListener
            }
            mProvince = it[0].name
            mCity = it[1].name
            mArea = it[2].name
            mProvinceAdCode = it[0].id.toString()
            mCityAdCode = it[1].id.toString()
            mAreaAdCode = it[2].id.toString()
            selectedArea()
            mAddressPickerDialog?.dismiss()
        }
        // Created only after the selector is fully set up. Later taps reuse this dialog through
        // the early return above.
        mAddressPickerDialog = BottomDialog(activity)
        mAddressPickerDialog?.init(activity, selector)
        mAddressPickerDialog?.show()
    }

    /**
     * Sends the stored area; the order list is not reloaded here.
     */
    private fun selectedArea() {
        requestChangeAreaAPI()
    }

    /**
     * Adds the header only for page 1 and only once after each clear of the delegate, so it stays
     * the first child adapter.
     */
    private fun bindTitleViews() {
        if (mPage != 1 || mBillPoolModel == null) {
            return
        }
        if (mHeaderAdapter != null) {
            return
        }
        // A single-item adapter using the title view type, placed in a linear layout section.
        mHeaderAdapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_pool_title, 1, VIEW_TYPE_TITLE) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // Read when the header is bound, not when it is created, so the header shows the
                // count from whichever page's reply is stored at that moment.
                holder.itemView.findViewById<TextView>(R.id.tv_home_count).text = mBillPoolModel?.todayOrderNum.toString()
            }
        }
        mDelegateAdapter?.addAdapter(mHeaderAdapter)
    }

    /**
     * Appends one child adapter per page after those already present, so pages stack in load
     * order. Each adapter captures its own page's data list.
     */
    private fun bindBillListViews() {
        if (mBillPoolModel == null) {
            return
        }
        // A reply with no data list adds no adapter and leaves paging enabled.
        val data = mBillPoolModel!!.data ?: return
        // Example: a last page of 4 items with a limit of 10 stops further load-more pulls.
        if (data.size < mLimit) {
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_home).setNoMoreData(true)
        }
        // The item count is fixed to this page's size, and rows use the list view type.
        val adapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_pool, data.size, VIEW_TYPE_LIST) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val item = data[position]
                // One builder is reused for every text line and cleared after each, so each line
                // starts from empty.
                val sb = StringBuilder()
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_title).text = item.projectName.toString()
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_type).text = "(${item.type})"
                sb.append("施工时间：")
                sb.append(item.startWorkTime)
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_date).text = sb.toString()
                sb.clear()
                sb.append("施工地址：")
                sb.append(item.detailedAddress)
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_address).text = sb.toString()
                sb.clear()
                sb.append("订单编号：")
                sb.append(item.orderNo)
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_number).text = sb.toString()
                sb.clear()
                // The days, hours and minutes parts of the result are joined, each followed by its
                // unit label.
                val distanceTime = DateHelper.getDistanceTime(item.countdownEndTime)
                sb.append("距离关闭还剩")
                sb.append(distanceTime.d)
                sb.append("天")
                sb.append(distanceTime.h)
                sb.append("时")
                sb.append(distanceTime.m)
                sb.append("分")
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_time_limit).text = sb.toString()
                sb.clear()
                // The click handler is set again on each bind, so a recycled row opens the bill it
                // currently shows, passing orderNo as billId and the item type as orderType.
                holder.itemView.onClick {
                    if (NetworkHelper.isNetworkAvailable(activity!!)) {
                        AnkoInternals.internalStartActivity(requireActivity(), BillDetailActivity::class.java, arrayOf("billType" to "抢单", "billId" to item.orderNo, "orderType" to item.type))
                    } else {
                        showMsg(resources.getString(R.string.str_no_network))
                    }
                }
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
        // Refreshes all rows after the new section is added.
        mDelegateAdapter?.notifyDataSetChanged()
    }

    /**
     * Fetches one page of the order pool. On success it clears the list for page 1, stores the
     * model and runs pageLoadSucceed. Bad or failed replies go through onRequestFailedLoading.
     */
    private fun requestBillPoolAPI() {
        val url = "/installmasterorder/getMasterOrderPool"
        val isLoading = false
        // The page this request asks for, compared with mPage when the reply arrives.
        val page = mPage
        val pairs = arrayOf(Pair("page", mPage.toString()), Pair("limit", mLimit.toString()), Pair("token", AccountHelper.getToken(activity)))
        // Without a context nothing is sent, and the refresh or load-more indicator is not
        // finished here.
        val context = obtainContext() ?: return
        val params = RequestParams()
        for (pair in pairs) {
            params.put(pair.first, pair.second)
        }
        HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                // An empty body is reported as missing data before any parsing.
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_null), isLoading)
                    return
                }
                Log.e(url, content)
                cacheAPI(url, content)
                // The same body is parsed twice. The generic envelope supplies code and msg for
                // the checks below, and the typed model supplies the list. A body that is not
                // JSON, such as a proxy's error page, parses to null.
                val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                val result by lazy { Gson().fromJson(content, BillPoolModel::class.java) }
                if (model == null) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_error) + content, isLoading)
                    return
                }
                // A code of 401 reports the message with its code and then calls onTokenLose.
                if (model.code == 401) {
                    if (obtainContext() == null) {
                        return
                    }
                    onRequestFailedLoading(url, model.msg, isLoading, model.code)
                    onTokenLose()
                    return
                }
                // A code of 500 goes to on500Error with -1 instead of the general failure report.
                if (model.code == 500) {
                    if (obtainContext() == null) {
                        return
                    }
                    if (isLoading) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    on500Error(url, model.msg, -1)
                    return
                }
                // Any other non-zero code is reported with the server's message and code.
                if (model.code != 0) {
                    onRequestFailedLoading(url, model.msg, isLoading, model.code)
                    return
                }
                // A reply for a page that a refresh has since started over from is dropped.
                if (obtainContext() == null || page != mPage) {
                    return
                }
                if (isLoading) {
                    WaitingLayerUtils.waitingDismiss()
                }
                // Clears again here because more than one page-1 request can be in flight. Only
                // the reply bound last remains, with a fresh header.
                if (mPage == 1) {
                    mHeaderAdapter = null
                    mDelegateAdapter?.clear()
                }
                // The typed model is parsed only here, once all envelope checks have passed.
                mBillPoolModel = result
                pageLoadSucceed()
            }

            // The message depends on whether the device has a network at failure time: no network,
            // or no server response.
            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                Log.e("onFailure", content ?: "")
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_no_network), isLoading)
                    return
                }
                onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_server_no_response), isLoading)
            }
        })
    }

    /**
     * Asks for up to 99 appointed orders on page 1 and shows only their count on the badge.
     * Nothing in the order list changes.
     */
    private fun requestgetMasterAppointOrderAPI() {
        val url = "/installmasterorder/getMasterAppointOrder"
        val isLoading = false
        val pairs = arrayOf(Pair("page", 1.toString()), Pair("limit", 99.toString()), Pair("token", AccountHelper.getToken(activity)))
        val context = obtainContext() ?: return
        val params = RequestParams()
        for (pair in pairs) {
            params.put(pair.first, pair.second)
        }
        HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_null), isLoading)
                    return
                }
                Log.e(url, content)
                cacheAPI(url, content)
                val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                val result by lazy { Gson().fromJson(content, BillPoolModel::class.java) }
                if (model == null) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_error) + content, isLoading)
                    return
                }
                if (model.code == 401) {
                    if (obtainContext() == null) {
                        return
                    }
                    onRequestFailedLoading(url, model.msg, isLoading, model.code)
                    onTokenLose()
                    return
                }
                if (model.code == 500) {
                    if (obtainContext() == null) {
                        return
                    }
                    if (isLoading) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    on500Error(url, model.msg, -1)
                    return
                }
                if (model.code != 0) {
                    onRequestFailedLoading(url, model.msg, isLoading, model.code)
                    return
                }
                if (obtainContext() == null) {
                    return
                }
                if (isLoading) {
                    WaitingLayerUtils.waitingDismiss()
                }
                // Example: a reply with 5 items shows "5" on the badge. A null or empty list, or a
                // non-zero code in the typed model, hides the badge.
                if (result.code == 0 && result.data != null && result.data!!.size > 0) {
                    requireView().findViewById<TextView>(R.id.tv_number).text = result.data!!.size.toString()
                    requireView().findViewById<TextView>(R.id.tv_number).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.tv_number).visibility = View.GONE
                }
            }

            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                Log.e("onFailure", content ?: "")
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_no_network), isLoading)
                    return
                }
                onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_server_no_response), isLoading)
            }
        })
    }

    /**
     * Posts the chosen province, city and area names with the token. A success shows the server's
     * message and changes nothing else in this fragment.
     */
    private fun requestChangeAreaAPI() {
        val url = "/installmaster/setMasterWorkArea"
        val isLoading = false
        val pairs = arrayOf(Pair("province", mProvince), Pair("city", mCity), Pair("area", mArea), Pair("token", AccountHelper.getToken(activity)))
        val context = obtainContext() ?: return
        val params = RequestParams()
        for (pair in pairs) {
            params.put(pair.first, pair.second)
        }
        HttpUtil.post(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_null), isLoading)
                    return
                }
                Log.e(url, content)
                cacheAPI(url, content)
                val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                if (model == null) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_error) + content, isLoading)
                    return
                }
                if (model.code == 401) {
                    if (obtainContext() == null) {
                        return
                    }
                    onRequestFailedLoading(url, model.msg, isLoading, model.code)
                    onTokenLose()
                    return
                }
                if (model.code == 500) {
                    if (obtainContext() == null) {
                        return
                    }
                    if (isLoading) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    on500Error(url, model.msg, -1)
                    return
                }
                if (model.code != 0) {
                    onRequestFailedLoading(url, model.msg, isLoading, model.code)
                    return
                }
                if (obtainContext() == null) {
                    return
                }
                if (isLoading) {
                    WaitingLayerUtils.waitingDismiss()
                }
                showMsg(model.msg)
            }

            // Uses the same network check as the other requests, but without logging the body.
            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_no_network), isLoading)
                    return
                }
                onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_server_no_response), isLoading)
            }
        })
    }
}
