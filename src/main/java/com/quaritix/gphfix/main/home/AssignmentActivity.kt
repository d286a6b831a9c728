/*
 * Shows a paged list of appointed orders fetched from the server, with pull-down refresh and
 * pull-up load-more. onResume and the pull-down call refreshPage, which clears the list, resets
 * mPage to 1 and calls loadPage; the pull-up increments mPage first and then calls loadPage too.
 * The GET request sends page, limit and token, checks the reply's code, stores the parsed
 * BillPoolModel and calls pageLoadSucceed, which closes the matching indicator and lets
 * onPageLoaded append the page as a new section of the DelegateAdapter. A missing network in
 * refreshPage and every onRequestFailed call end in pageLoadFailed, which shows the empty text and
 * closes an indicator. mPage is the state shared by the request, the indicator choice and the
 * check that drops stale replies.
 */
package com.quaritix.gphfix.main.home

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.BaseActivity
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
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.DateHelper
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.utils.ToastHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

class AssignmentActivity : BaseActivity(), IMultipleStatusPage {
    //全局参数
    private var mDelegateAdapter: DelegateAdapter? = null
    private var mHeaderAdapter: GPHDelegateAdapter? = null
    /**
     * Holds only the most recent accepted page's reply; each success replaces it before
     * onPageLoaded reads it.
     */
    var mBillPoolModel: BillPoolModel? = null
    //分页参数
    private var mPage = 1
    /**
     * Page size sent as limit; a reply shorter than this turns load-more off.
     */
    private var mLimit = 10

    //界面分层类型
    companion object {
        /**
         * View-type ids used for recycled-pool caps; the list sections pass VIEW_TYPE_LIST to
         * GPHDelegateAdapter.
         */
        private const val VIEW_TYPE_TITLE = 0x10
        private const val VIEW_TYPE_LIST = 0x11
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // bindData runs here, before the first onResume, so the adapter and listeners exist when
        // refreshPage first runs.
        setContentView(R.layout.activity_assment)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        bindData()
    }

    /**
     * 设置视图组件
     */
    private fun bindData() {
        // The back arrow simply closes the screen.
        findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            finish()
        }
        findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "指派订单"

        // VirtualLayoutManager lets DelegateAdapter lay out its separate sub-adapters, one per
        // loaded page, in one RecyclerView.
        val layoutManager: VirtualLayoutManager = VirtualLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_zhipai).layoutManager = layoutManager
        val viewPool = RecyclerView.RecycledViewPool()
        findViewById<RecyclerView>(R.id.rv_zhipai).setRecycledViewPool(viewPool)
        //设置最大缓存个数，其实是通过 setMaxRecycledViews（） 方法设置 holder 被放入复用池中的最大个数
        viewPool.setMaxRecycledViews(VIEW_TYPE_TITLE, 1)
        // Ten list holders matches mLimit, one page's worth of rows.
        viewPool.setMaxRecycledViews(VIEW_TYPE_LIST, 10)
        mDelegateAdapter = DelegateAdapter(layoutManager)
        findViewById<RecyclerView>(R.id.rv_zhipai).adapter = mDelegateAdapter
        //设置下拉刷新监听
        findViewById<SmartRefreshLayout>(R.id.srl_zhipai).setOnRefreshListener {
            refreshPage()
        }
        //设置上拉加载更多监听
        findViewById<SmartRefreshLayout>(R.id.srl_zhipai).setOnLoadMoreListener {
            // The page number is advanced before the request is sent, so pageLoadSucceed sees a
            // value above 1 and finishes the load-more indicator rather than the refresh one;
            // pageLoadFailed steps it back.
            mPage++
            loadPage()
        }
    }

    /**
     * Every resume reloads from page 1, including the first start and coming back from
     * BillDetailActivity.
     */
    override fun onResume() {
        super.onResume()
        refreshPage()
    }

    /**
     * 刷新界面
     */
    override fun refreshPage() {
        //如果没有网络，就直接显示错误界面
        if (!NetworkHelper.isNetworkAvailable(this)) {
            // No request is made; since no load-more is active here, pageLoadFailed ends the
            // refresh indicator as failed.
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        //清空旧数据
        mDelegateAdapter?.clear()
        //刷新界面更多数据
        findViewById<SmartRefreshLayout>(R.id.srl_zhipai).setNoMoreData(false)
        // A load-more still in flight is given up: its indicator ends here and its late reply is
        // dropped.
        findViewById<SmartRefreshLayout>(R.id.srl_zhipai).finishLoadMore(false)
        // Resetting to 1 makes the request ask for the first page and makes the success handler
        // close the pull-down refresh indicator.
        mPage = 1
        //加载界面
        loadPage()
    }

    /**
     * 加载失败
     * @param errorMsg 错误消息
     */
    override fun pageLoadFailed(errorMsg: String?) {
        // The message is shown only when non-empty, but the empty text appears either way.
        if (errorMsg != null && errorMsg.isNotEmpty()) showMsg(errorMsg)
        //显示页面空布局
        findViewById<TextView>(R.id.tv_zhipai_empty).visibility = View.VISIBLE
        //关闭上拉和下拉
        if (!findViewById<SmartRefreshLayout>(R.id.srl_zhipai).isLoading) {
            // With no load-more running, the failure belongs to a refresh, so the refresh
            // indicator ends as failed and mPage stays at 1.
            findViewById<SmartRefreshLayout>(R.id.srl_zhipai).finishRefresh(false)
        } else {
            // The failed page is asked for again on the next load-more.
            mPage--
            findViewById<SmartRefreshLayout>(R.id.srl_zhipai).finishLoadMore(false)
        }
    }

    /**
     * 加载成功处理
     */
    override fun pageLoadSucceed() {
        //隐藏页面空布局
        findViewById<TextView>(R.id.tv_zhipai_empty).visibility = View.GONE
        //关闭上拉和下拉
        if (mPage == 1) {
            // mPage is 1 only for a refresh, since load-more raised it first; for example, the
            // second page arrives with mPage 2 and takes the other branch.
            findViewById<SmartRefreshLayout>(R.id.srl_zhipai).finishRefresh(true)
        } else {
            findViewById<SmartRefreshLayout>(R.id.srl_zhipai).finishLoadMore(true)
        }
        //加载成功后处理界面
        onPageLoaded()
    }

    /**
     * 请求失败
     */
    @SuppressLint("LongLogTag")
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        // Only the message is used; url and jsonCode do not change what the page does.
        pageLoadFailed(msg)
    }

    /**
     * 加载页面请求
     */
    private fun loadPage() {
        requestgetMasterAppointOrderAPI()
    }

    /**
     * 加载完成后处理数据和界面
     */
    @SuppressLint("DefaultLocale", "SetTextI18n")
    private fun onPageLoaded() {
        // No parsed reply yet means nothing to show.
        mBillPoolModel ?: return
        //第一次加载的数据处理
        if (mPage == 1 && (mBillPoolModel ?: return).data?.size ?: 0 < 1) {
            //显示页面空布局
            findViewById<TextView>(R.id.tv_zhipai_empty).visibility = View.VISIBLE
            // An empty or null list on the first page shows the empty text and disables load-more;
            // no section is added, since refreshPage already cleared the adapter.
            findViewById<SmartRefreshLayout>(R.id.srl_zhipai).setNoMoreData(true)
            return
        }
        //绑定数据
        bindBillListViews()
        //数据为空的处理
        if (mPage == 1 && mBillPoolModel?.data?.size == 0) {
            findViewById<TextView>(R.id.tv_zhipai_empty).visibility = View.VISIBLE
            findViewById<SmartRefreshLayout>(R.id.srl_zhipai).visibility = View.GONE
            return
        }
        // Reached by every non-empty first page and by every later page, empty or not.
        findViewById<TextView>(R.id.tv_zhipai_empty).visibility = View.GONE
        findViewById<SmartRefreshLayout>(R.id.srl_zhipai).visibility = View.VISIBLE
    }


    /**
     * 绑定账单数据
     */
    private fun bindBillListViews() {
        // Each call appends a new section to mDelegateAdapter, so pages stack in order until
        // refreshPage clears them.
        val data = (mBillPoolModel ?: return).data ?: return
        // Example: 7 rows with mLimit 10 stops load-more; exactly 10 leaves it on, so only a later
        // short or empty page stops it.
        if (data.size < mLimit) {
            findViewById<SmartRefreshLayout>(R.id.srl_zhipai).setNoMoreData(true)
        }
        //配置首次进入展示的列表
        val adapter = object : GPHDelegateAdapter(
            this,
            LinearLayoutHelper(),
            R.layout.item_bill_pool,
            data.size,
            VIEW_TYPE_LIST
        ) {
            // Rows read from this page's own data list, captured when the section was made, so
            // replacing mBillPoolModel later does not change them.
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val item = data[position]
                // One builder is reused for each label and cleared before the next one.
                val sb = StringBuilder()
                //绑定数据
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_title).text = item.projectName.toString()
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_type).text =
                    "(${item.type})"
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_date).text =
                    sb.append("施工时间：").append(item.startWorkTime).toString()
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_address).text =
                    sb.clear().append("施工地址：").append(item.detailedAddress).toString()
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_number).text =
                    sb.clear().append("订单编号：").append(item.orderNo).toString()
                //距离关闭时间配置
                val distanceTime = DateHelper.getDistanceTime(item.countdownEndTime)
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pool_time_limit).text =
                    sb.clear().append("距离关闭还剩").append(distanceTime.d).append("天")
                        .append(distanceTime.h).append("时")
                        .append(distanceTime.m).append("分")
                        .toString()

                //单击列表跳转
                holder.itemView.onClick { _ ->
                    //没有网络时提示，否则进入订单详情
                    if (!NetworkHelper.isNetworkAvailable(this@AssignmentActivity)) {
                        // Without a network the row only shows a toast and opens nothing.
                        ToastHelper.showNoNetwork(this@AssignmentActivity)
                    } else {
                        // Extras carry the order number as billId and its type as orderType, plus
                        // fixed values for billType, type and FROM.
                        AnkoInternals.internalStartActivity(
                            this@AssignmentActivity, BillDetailActivity::class.java,
                            arrayOf<Pair<String, Any?>>(
                                "billType" to "抢单",
                                "type" to "抢单",
                                "FROM" to 1,
                                "billId" to item.orderNo,
                                "orderType" to item.type
                            )
                        )
                    }
                }
            }
        }
        //动态添加视图
        mDelegateAdapter?.addAdapter(adapter)
        //更新数据
        mDelegateAdapter?.notifyDataSetChanged()
    }

    private fun requestgetMasterAppointOrderAPI() {
        // The page number at send time, compared when the reply arrives.
        val page = mPage
        val args = arrayOf(
            "page" to mPage.toString(),
            "limit" to mLimit.toString(),
            "token" to AccountHelper.getToken(this)
        )
        // When obtainContext() returns null, no request is sent.
        obtainContext()?.let {
            val params = RequestParams()
            for (pair in args) {
                params.put(pair.first, pair.second)
            }
            val url = "/installmasterorder/getMasterAppointOrder"
            HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                @SuppressLint("LongLogTag")
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    // An empty body is reported as missing data before any parsing.
                    if (content == null || content.isEmpty()) {
                        onRequestFailedLoading(
                            this@AssignmentActivity,
                            url,
                            it.getString(R.string.str_data_null),
                            false)
                        return
                    }
                    // The raw body is logged with the URL path as tag and cached under that path.
                    Log.e(url, content)
                    cacheAPI(this, url, content)
                    // A body that is not JSON, such as a proxy's error page, parses to null.
                    val responseModel = try {
                        Gson().fromJson(content, ResponseModel::class.java)
                    } catch (e: JsonParseException) {
                        null
                    }
                    // Lazy, so the body is parsed as BillPoolModel only once every code check has
                    // passed.
                    val billPoolModel by lazy { Gson().fromJson(content, BillPoolModel::class.java) }
                    when {
                        // Unparseable bodies are reported with the raw content appended to the
                        // error text.
                        responseModel == null -> {
                            onRequestFailedLoading(
                                this@AssignmentActivity,
                                url,
                                it.getString(R.string.str_data_error) + content,
                                false
                            )
                            return
                        }
                        //如果没有登录成功，或者Token过期
                        responseModel.code == 401 -> {
                            // When obtainContext() returns null here, neither the report nor
                            // onTokenLose runs.
                            obtainContext() ?: return
                            onRequestFailedLoading(
                                this@AssignmentActivity,
                                url,
                                responseModel.msg,
                                false,
                                responseModel.code
                            )
                            // The token-loss handling runs after the failure is reported.
                            this@AssignmentActivity.onTokenLose()
                            return
                        }
                        //如果接口出错
                        responseModel.code == 500 -> {
                            obtainContext() ?: return
                            // A 500 reply goes to on500Error with -1 as its code instead of the
                            // failure report.
                            this@AssignmentActivity.on500Error(url, responseModel.msg, -1)
                            return
                        }
                        //如果没有成功，反馈错误
                        responseModel.code != 0 -> {
                            // Any other non-zero code is reported with that code; code 0 is the
                            // only value that falls through to storing the data.
                            onRequestFailedLoading(
                                this@AssignmentActivity,
                                url,
                                responseModel.msg,
                                false,
                                responseModel.code
                            )
                            return
                        }
                    }
                    // Nothing is stored or shown when obtainContext() returns null at this point,
                    // nor a reply for a page that a refresh has since started over from.
                    obtainContext() ?: return
                    // Example: a load-more for page 3 is sent, then a pull-down sets mPage to 1;
                    // the page-3 reply sees 3 != 1 and is ignored.
                    if (page != mPage) return
                    // Reading the lazy value here is what parses the body.
                    mBillPoolModel = billPoolModel
                    pageLoadSucceed()
                }

                @SuppressLint("LongLogTag")
                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)
                    Log.e("onFailure", content ?: "")
                    // A failed transport is reported as no network when the device is offline,
                    // otherwise as no server response.
                    if (!NetworkHelper.isNetworkAvailable(it)) {
                        onRequestFailedLoading(
                            this@AssignmentActivity,
                            url,
                            it.getString(R.string.str_no_network),
                            false
                        )
                    } else {
                        onRequestFailedLoading(
                            this@AssignmentActivity,
                            url,
                            it.getString(R.string.str_server_no_response),
                            false
                        )
                    }
                }
            })
        }
    }
}
