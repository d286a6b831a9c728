/*
 * Shows the complaint records for the account token as a paged list with pull-to-refresh and
 * load-more. bindData wires the toolbar, a DelegateAdapter on a VirtualLayoutManager and both
 * gesture listeners, then starts the first refresh. Each load goes through requestComplaintAPI,
 * which sends token, page and limit, sorts the reply by its code, and on success stores it in
 * mComplaintModel and calls pageLoadSucceed. onPageLoaded then appends that page's rows as a new
 * section, so pages stack in order, while refreshPage clears every section and restarts at page 1.
 * mPage is shared state: the load-more listener raises it before the request, and pageLoadSucceed
 * reads it to pick which gesture to finish.
 */
package com.quaritix.gphfix.main.mine.complaint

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
import com.quaritix.gphfix.model.ComplaintModel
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
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 投诉记录页
 */
class ComplaintActivity : BaseActivity(), IMultipleStatusPage {

    companion object {
        /**
         * Item view type of the complaint rows; the same key sizes the recycled view pool in
         * bindData.
         */
        private const val VIEW_TYPE_COMPLAINT = 0x00000010
    }

    private var mDelegateAdapter: DelegateAdapter? = null
    /**
     * Page number sent to the server, starting at 1; raised by load-more, reset by refreshPage,
     * lowered again when a load-more fails.
     */
    private var mPage = 1
    /**
     * Page size sent as limit; a reply with fewer rows than this marks the list as complete.
     */
    private var mLimit = 10

    /**
     * Holds only the reply of the latest successful request; each success overwrites it before
     * onPageLoaded reads its rows.
     */
    var mComplaintModel: ComplaintModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)

        // 透明状态栏
        StatusBarUtil.setImgTransparent(this)

        // 状态栏字体
        StatusBarColorUtils.setStatusBarLightMode(window)

        bindData()
    }

    /**
     * 数据绑定
     */
    private fun bindData() {
        // 设置工具栏相关信息
        findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            finish()
        }
        findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE

        findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "投诉记录"

        // 初始化DelegateAdapter
        val layoutManager = VirtualLayoutManager(this@ComplaintActivity)
        findViewById<RecyclerView>(R.id.rv_complaint).layoutManager = layoutManager

        // 复用的View
        val viewPool = RecyclerView.RecycledViewPool()
        findViewById<RecyclerView>(R.id.rv_complaint).recycledViewPool =
            viewPool
        // Keeps up to 10 idle complaint rows for reuse across the sections that each page adds.
        viewPool.setMaxRecycledViews(VIEW_TYPE_COMPLAINT, 10)

        // Each loaded page becomes its own sub-adapter inside this one, so clearing it drops all
        // pages at once.
        mDelegateAdapter = DelegateAdapter(layoutManager)
        findViewById<RecyclerView>(R.id.rv_complaint).adapter = mDelegateAdapter



        findViewById<SmartRefreshLayout>(R.id.srl_complaint).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshPage()
            }
        })

        findViewById<SmartRefreshLayout>(R.id.srl_complaint).setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Raised before the request so requestComplaintAPI asks for the next page; after
                // two loaded pages a pull sends page 3.
                mPage++
                loadPage()
            }
        })

        // The first load runs through the same path as a pull-to-refresh.
        refreshPage()
    }

    override fun refreshPage() {
        // Offline, the shown list is kept rather than cleared, and the failure path ends the
        // pending gesture.
        if (!NetworkHelper.isNetworkAvailable(this)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        mDelegateAdapter?.clear()

        // Re-enables load-more, which onPageLoaded may have turned off after a short last page.
        findViewById<SmartRefreshLayout>(R.id.srl_complaint).setNoMoreData(false)

        // Reset after clearing so pageLoadSucceed treats the reply as a refresh.
        mPage = 1
        loadPage()
    }

    override fun pageLoadFailed(errorMsg: String?) {
        // A null or empty message shows nothing.
        if (errorMsg != null && errorMsg.isNotEmpty()) {
            showMsg(errorMsg)
        }

        // The empty hint is not laid over complaints still shown.
        if (mDelegateAdapter?.itemCount == 0) findViewById<TextView>(R.id.tv_complaint_empty).visibility = View.VISIBLE

        // The layout tells which gesture is pending. A failed load-more gives its page back, so
        // the next pull asks for it again.
        if (findViewById<SmartRefreshLayout>(R.id.srl_complaint).isLoading) {
            mPage--
            findViewById<SmartRefreshLayout>(R.id.srl_complaint).finishLoadMore(false)
        } else {
            findViewById<SmartRefreshLayout>(R.id.srl_complaint).finishRefresh(false)
        }
    }

    override fun pageLoadSucceed() {
        // Hidden first; onPageLoaded shows it again if page 1 turns out empty.
        findViewById<TextView>(R.id.tv_complaint_empty).visibility = View.GONE

        // Page 1 only comes from refreshPage, so it finishes the refresh; any later page finishes
        // a load-more.
        if (mPage == 1) {
            findViewById<SmartRefreshLayout>(R.id.srl_complaint).finishRefresh(true)
        } else {
            findViewById<SmartRefreshLayout>(R.id.srl_complaint).finishLoadMore(true)
        }

        onPageLoaded()
    }

    /**
     * Reached with the message of a failed request and handled like any other load failure.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    private fun loadPage() {
        requestComplaintAPI()
    }

    private fun onPageLoaded() {
        val data = mComplaintModel?.data
        // With mLimit 10: a page of 7 rows, an empty page or no data ends paging; exactly 10 rows
        // leaves load-more open, so the next pull may fetch an empty page.
        if (data.isNullOrEmpty() || data.size < mLimit) {
            findViewById<SmartRefreshLayout>(R.id.srl_complaint).setNoMoreData(true)
        }

        if (data == null) {
            return
        }

        // An empty later page adds nothing and keeps the rows already shown.
        if (mPage == 1 && data.isEmpty()) {
            findViewById<TextView>(R.id.tv_complaint_empty).visibility = View.VISIBLE
            return
        }
        // 投诉列表
        val complaintAdapter =
            object : GPHDelegateAdapter(
                this,
                LinearLayoutHelper(), R.layout.item_complaint, data.size, VIEW_TYPE_COMPLAINT
            ) {
                // DelegateAdapter passes the position counted within this section, so it indexes
                // straight into this page's rows.
                override fun onBindViewHolder(
                    holder: BaseViewHolder,
                    position: Int
                ) {
                    super.onBindViewHolder(holder, position)
                    val complaintModelData =
                        data[position]
                    holder.itemView.findViewById<TextView>(R.id.tv_comment_content).text =
                        complaintModelData.content
                    // Every row shows the same fixed anonymous label instead of an author name.
                    holder.itemView.findViewById<TextView>(R.id.tv_comment_nick_name).text = "匿名"
                }
            }
        // Appended after the earlier sections, so rows stay in page order.
        mDelegateAdapter?.addAdapter(complaintAdapter)
    }

    private fun requestComplaintAPI() {
        // All three values go out as query parameters of a GET; page and limit are sent as text.
        val params = listOf(
            Pair("token", AccountHelper.getToken(this@ComplaintActivity)),
            Pair("page", mPage.toString()),
            Pair("limit", mLimit.toString())
        )
        val context = obtainContext()
        if (context != null) {
            val url = REQUEST_HOST + "/installmastermy/getComplaintAdviceList"
            val isLoading = true
            // The waiting layer opened here is closed directly in the 500 and success branches;
            // every other outcome passes isLoading on to onRequestFailedLoading.
            WaitingLayerUtils.waitingShow(context)
            val requestParams = RequestParams()
            params.forEach { requestParams.put(it.first, it.second) }

            HttpUtil.get(url, requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, response: String?) {
                    super.onSuccess(statusCode, response)
                    // A null or empty body counts as a failure with the no-data message.
                    if (response.isNullOrEmpty()) {
                        onRequestFailedLoading(
                            this@ComplaintActivity,
                            url,
                            context.getString(R.string.str_data_null), isLoading
                        )
                    } else {
                        Log.e(url, response)
                        cacheAPI(this, url, response)
                        // The body is parsed twice: the generic model supplies code and msg for
                        // routing, the typed model holds the rows.
                        // A body that is not JSON (an error page) parses to no model: the data error below.
                        val responseModel = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                        // Lazy, so the typed parse runs only in the code 0 branch, the one place
                        // it is read.
                        val complaintModel by lazy { Gson().fromJson(response, ComplaintModel::class.java) }
                        if (null == responseModel) {
                            onRequestFailedLoading(this@ComplaintActivity,
                                url,
                                context.getString(R.string.str_data_error) + response,
                                isLoading)
                        } else if (responseModel.code == 401) {
                            // 检查当前页面是否存活
                            obtainContext() ?: return
                            // The failure is reported with the server's message and code first,
                            // then onTokenLose handles the expired session.
                            onRequestFailedLoading(this@ComplaintActivity,
                                url,
                                responseModel.msg,
                                isLoading,
                                responseModel.code)

                            // token过期
                            onTokenLose()
                        } else if (responseModel.code == 500) {
                            // 检查当前页面是否存活
                            obtainContext() ?: return
                            if (isLoading) {
                                WaitingLayerUtils.waitingDismiss()
                            }

                            // A 500 goes to on500Error instead of onRequestFailedLoading, with -1
                            // as the code argument.
                            on500Error(url, responseModel.msg, -1)
                        } else if (responseModel.code != 0) {
                            // Any other non-zero code is a failure carrying the server's message
                            // and code.
                            onRequestFailedLoading(this@ComplaintActivity,
                                url,
                                responseModel.msg,
                                isLoading,
                                responseModel.code)
                        } else {
                            // 检查当前页面是否存活
                            obtainContext() ?: return
                            if (isLoading) {
                                WaitingLayerUtils.waitingDismiss()
                            }
                            // Stored before pageLoadSucceed, which reaches it through
                            // onPageLoaded.
                            mComplaintModel = complaintModel
                            pageLoadSucceed()
                        }
                    }
                }

                override fun onFailure(
                    error: Throwable,
                    content: String?
                ) {
                    super.onFailure(error, content)
                    Log.e("onFailure", content ?: "")
                    // A transport failure is labelled by whether the device is offline at that
                    // moment: the no-network message if so, the no-server-response message
                    // otherwise.
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(
                            this@ComplaintActivity,
                            url,
                            context.getString(R.string.str_no_network), isLoading
                        )
                    } else {
                        onRequestFailedLoading(
                            this@ComplaintActivity,
                            url,
                            context.getString(R.string.str_server_no_response), isLoading
                        )
                    }
                }
            })
        }
    }
}
