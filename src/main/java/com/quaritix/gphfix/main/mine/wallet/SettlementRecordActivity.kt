/*
 * Shows the master's income records as a paged list, with pull-to-refresh and load-more on the
 * SmartRefresh layout. refreshPage clears the list and restarts at page 1, and load-more raises
 * mPage. Both go through loadPage to a GET request, whose reply is sorted by its JSON code. On
 * code 0 the page is stored in mSettlementModel and added by bindRecord as its own list section.
 * mPage and mSettlementModel are state shared between the listeners and the HTTP callbacks, so
 * their values decide which indicator is finished and what gets bound.
 */
package com.quaritix.gphfix.main.mine.wallet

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
import com.quaritix.gphfix.model.SettlementModel
import com.quaritix.gphfix.utils.DoubleHelper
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
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import kotlinx.android.synthetic.main.activity_settlement_record.*

import org.jetbrains.anko.sdk27.coroutines.onClick

class SettlementRecordActivity : BaseActivity(), IMultipleStatusPage {

    private var mDelegateAdapter: DelegateAdapter? = null
    /**
     * This holds only the last page parsed; it is replaced on each success, so earlier pages live
     * only in their own adapter sections.
     */
    var mSettlementModel: SettlementModel? = null
    /**
     * This is the one-based page sent to the server, and it is also read to tell a refresh (1)
     * from a load-more.
     */
    private var mPage = 1
    private var mLimit = 10

    companion object{
        /**
         * Every record section uses this view type, so one recycled pool, capped at 12 views
         * below, serves rows of all pages.
         */
        private const val VIEW_TYPE_RECORD = 16
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settlement_record)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        bindData()
    }

    private fun bindData() {
        findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { finish() }
        // bar line
        findViewById<View>(R.id.v_tool_bar_line)?.also {
            it.visibility = View.VISIBLE
        }
        // title
        findViewById<TextView>(R.id.tv_tool_bar_title)?.also { it.text = "收入明细" }

        val layoutManager = VirtualLayoutManager(this)
        rv_settlement_record.also {
            it.layoutManager = layoutManager
            rv_settlement_record.setRecycledViewPool(RecyclerView.RecycledViewPool().also { viewPool ->
                viewPool.setMaxRecycledViews(VIEW_TYPE_RECORD,12)
            })
        }

        // The DelegateAdapter lays out its sections through the same VirtualLayoutManager that the
        // RecyclerView uses.
        mDelegateAdapter = DelegateAdapter(layoutManager)
        rv_settlement_record.adapter = mDelegateAdapter
        srl_settlement_record.setOnRefreshListener(object :OnRefreshListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshPage()
            }
        })
        // load more
        srl_settlement_record.setOnLoadMoreListener(object: OnLoadMoreListener{
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The next page is requested; mPage above 1 later tells pageLoadSucceed to close
                // the load-more indicator rather than the refresh one.
                mPage++
                loadPage()
            }
        })

        // First load when the screen opens.
        refreshPage()
    }

    //region 界面加载
    override fun refreshPage() {
        // With no network nothing is cleared, so the rows already shown stay and only the refresh
        // is ended as failed.
        if (!NetworkHelper.isNetworkAvailable(this)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        // Clearing drops every page section added so far, and resetting no-more-data turns
        // load-more back on after an empty page had turned it off.
        mDelegateAdapter?.clear()
        srl_settlement_record.setNoMoreData(false)
        // reset loading progress
        mPage = 1
        loadPage()
    }

    override fun pageLoadFailed(errorMsg: String?) {
        // A null or empty message shows no toast, but the indicator is still finished.
        errorMsg?.also { if (it.isNotEmpty()) showMsg(msg = it) }
        // A failed load-more ends load-more and takes its page back, so the next one asks for it
        // again; anything else ends the pull-to-refresh, whatever page was reached.
        if (!srl_settlement_record.isLoading) {
            srl_settlement_record.finishRefresh(false)
        } else {
            mPage--
            srl_settlement_record.finishLoadMore(false)
        }
    }

    override fun pageLoadSucceed() {
        if (mPage == 1) {
            srl_settlement_record.finishRefresh(true)
        } else {
            srl_settlement_record.finishLoadMore(true)
        }
        onPageLoaded()
    }

    /**
     * Request errors end in the same failure path as a missing network.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }//endregion

    //region 加载数据
    private fun loadPage() {
        requestSettlementRecordAPI()
    }

    private fun onPageLoaded() {
        bindRecord()
    }//endregion

    private fun bindRecord() {
        val realData = mSettlementModel?.data
        // An empty or missing list marks the end: load-more is turned off and no section is added.
        // A page shorter than the limit still leaves load-more on. For example, with 23 records
        // and a limit of 10, pages 1 to 3 bring 10, 10 and 3 rows, and only the empty page 4 stops
        // it.
        if(null == realData || realData.isEmpty()){
            srl_settlement_record.setNoMoreData(true)
            return
        }
        // Each page gets a section of realData.size rows bound to the list captured here, so a
        // later page never rebinds the rows of an earlier one.
        val bindAdapter = object : GPHDelegateAdapter(
            this,
            LinearLayoutHelper(),
            R.layout.item_withdraw_record,
            realData.size,
            VIEW_TYPE_RECORD
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val item = realData[position]
                holder.itemView.findViewById<TextView>(R.id.tv_withdraw_record_title).text =
                    item.orderNo
                holder.itemView.findViewById<TextView>(R.id.tv_withdraw_record_date).text =
                    item.completeTime
                // The amount is formatted by DoubleHelper and shown with a plus sign as income.
                holder.itemView.findViewById<TextView>(R.id.tv_withdraw_record_money).text =
                    "+${DoubleHelper.D2String(item.realPrice)}"
            }
        }
        mDelegateAdapter?.addAdapter(bindAdapter)
    }

    //region 网络请求
    private fun requestSettlementRecordAPI(){
        // With no context the request is not sent at all, and the context kept here serves the
        // string lookups in the callbacks.
        val context = obtainContext() ?: return
        val requestBody = RequestParams()
        // The token, page and limit are sent as the request parameters of the GET.
        val params = arrayOf(
            "token" to AccountHelper.getToken(this),
            "page" to "$mPage",
            "limit" to "$mLimit"
        )
        params.forEach { requestBody.put(it.first,it.second) }
        val url = "/installmasterwithdrawalsrecords/queryMasterIncomeRecords"
        // This is always false, so the waiting layer is never dismissed here and the failure calls
        // are told that no bar is showing.
        val isShowBar = false
        HttpUtil.get(REQUEST_HOST + url,requestBody, object : AsyncHttpResponseHandler(){
            override fun onSuccess(statusCode: Int, responseString: String?) {
                super.onSuccess(statusCode, responseString)
                // An empty body counts as a data-null failure, and nothing is cached for it.
                if(responseString.isNullOrEmpty()){
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_data_null),
                        isShowBar
                    )
                    return
                }
                Log.e(url, responseString)
                // Caching comes before the code is checked, so replies with error codes are cached
                // too.
                cacheAPI(url, responseString)
                // A body that is no JSON (an HTML error page) is taken as null, a data error.
                val json = try { Gson().fromJson(responseString, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // The second parse, into SettlementModel, runs only when it is read, which happens
                // only in the code-0 branch.
                val realJSON by lazy { Gson().fromJson(responseString, SettlementModel::class.java) }
                if (null == json) {
                    onRequestFailedLoading(
                        url = url,
                        msg = context.getString(R.string.str_data_error) + responseString,
                        isLoading = isShowBar
                    )
                }else if (401 == json.code) {
                    // If obtainContext gives null when the reply arrives, nothing more is handled.
                    obtainContext() ?: return
                    onRequestFailedLoading(
                        url = url,
                        msg = json.msg,
                        isLoading = isShowBar,
                        code = json.code
                    )
                    // The token loss is handled after the failure has been reported.
                    onTokenLose()
                }else if (500 == json.code) {
                    obtainContext() ?: return
                    if (isShowBar) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    // Code 500 goes to on500Error rather than onRequestFailedLoading, and it
                    // passes -1 as the code.
                    on500Error(url,json.msg,-1)
                }else if(0 == json.code){
                    obtainContext() ?: return
                    if (isShowBar) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    mSettlementModel = realJSON
                    // The new page is stored before pageLoadSucceed, since bindRecord reads it
                    // from there.
                    pageLoadSucceed()
                }else{
                    // Any other code is reported as a failure, with the server's message and code.
                    onRequestFailedLoading(
                        url,
                        json.msg,
                        isShowBar,
                        code = json.code
                    )
                }
            }

            override fun onFailure(
                responseThrowable: Throwable,
                errorResponse: String?
            ) {
                super.onFailure(responseThrowable, errorResponse)
                Log.e("onFailure", errorResponse ?: "")
                // Network availability is checked at the moment of failure, to choose between the
                // no-network message and the no-response message.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_no_network),
                        isShowBar
                    )
                } else {
                    onRequestFailedLoading(
                        url,
                        context.getString(R.string.str_server_no_response),
                        isShowBar
                    )
                }
            }
        })
    }//endregion
}
