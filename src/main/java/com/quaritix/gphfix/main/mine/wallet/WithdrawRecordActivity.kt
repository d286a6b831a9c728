/*
 * Shows the signed-in account's withdrawal records as a paged list, fetched from the server into a
 * RecyclerView inside a SmartRefreshLayout. A pull-to-refresh clears the list and asks for page 1,
 * and a load-more raises mPage and asks for the next page. A good response is stored in
 * mWithdrawRecordModel, then pageLoadSucceed ends the refresh or load-more, choosing by mPage, and
 * adds one vlayout sub-adapter holding that page's rows after the earlier pages. Error responses
 * go to onRequestFailedLoading, and onRequestFailed hands its message to pageLoadFailed, which
 * ends the gesture and takes back the page of a failed load-more. mPage is shared by the request,
 * success and failure paths, so each step must leave it matching the page last asked for.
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
import com.quaritix.gphfix.model.WithdrawRecordModel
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
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import org.jetbrains.anko.sdk27.coroutines.onClick

class WithdrawRecordActivity : BaseActivity(), IMultipleStatusPage {

    /**
     * Page number, starting at 1, sent as "page". Refresh sets it to 1, load-more raises it, and a
     * failed load-more lowers it again.
     */
    private var mPage = 1
    /**
     * Page size sent as "limit". A page with fewer rows than this turns off load-more.
     */
    private var mLimit = 20
    private var mDelegateAdapter: DelegateAdapter?=null
    companion object{
        /**
         * View type used by every page's sub-adapter, so the rows of all pages share one pool of
         * recycled views.
         */
        private val VIEW_TYPE_WITHDRAW_RECORD = 16
    }

    /**
     * Latest page's response, replaced on each success and read by bindRecordViews.
     */
    internal var mWithdrawRecordModel:WithdrawRecordModel?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_record)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        bindData()
    }

    private fun bindData(){
        findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            finish()
        }
        findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "提现记录"
        // The same layout manager goes to the RecyclerView and to the DelegateAdapter, which lays
        // its sub-adapters out through it.
        val layoutManager = VirtualLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_withdraw_record).layoutManager = layoutManager
        val recycledViewPool = RecyclerView.RecycledViewPool()
        findViewById<RecyclerView>(R.id.rv_withdraw_record).setRecycledViewPool(recycledViewPool)
        // Up to 20 spare record rows are kept for reuse across all the page sub-adapters.
        recycledViewPool.setMaxRecycledViews(VIEW_TYPE_WITHDRAW_RECORD, 20)
        mDelegateAdapter = DelegateAdapter(layoutManager)
        findViewById<RecyclerView>(R.id.rv_withdraw_record).adapter = mDelegateAdapter
        findViewById<SmartRefreshLayout>(R.id.srl_withdraw_record).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshPage()
            }
        })
        findViewById<SmartRefreshLayout>(R.id.srl_withdraw_record).setOnLoadMoreListener(object :OnLoadMoreListener{
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page number is raised before the request so that pageLoadSucceed, which
                // checks mPage == 1, finishes the load-more instead of the refresh.
                ++mPage
                loadPage()
            }
        })
        // First load, done as a refresh of page 1.
        refreshPage()
    }

    override fun refreshPage() {
        // With no network nothing is sent, and the rows already shown stay as they are.
        if(!NetworkHelper.isNetworkAvailable(this)){
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        findViewById<TextView>(R.id.tv_withdraw_record_empty).visibility = View.GONE
        // Drops every page's sub-adapter, so page 1 is not added after old pages.
        mDelegateAdapter?.clear()
        // Turns load-more back on after a short page has turned it off.
        findViewById<SmartRefreshLayout>(R.id.srl_withdraw_record).setNoMoreData(false)
        mPage = 1
        loadPage()
    }

    /**
     * A null or empty message ends the refresh or load-more without showing a message. A failed
     * load-more takes its page back, so the next one asks for it again.
     */
    override fun pageLoadFailed(errorMsg: String?) {
        if(errorMsg != null
            && errorMsg.isNotEmpty()){
            showMsg(errorMsg)
        }
        // isLoading is true only during a load-more, so otherwise the refresh is ended. For
        // example, if a load-more of page 3 fails, mPage goes back to 2.
        if(!findViewById<SmartRefreshLayout>(R.id.srl_withdraw_record).isLoading){
            findViewById<SmartRefreshLayout>(R.id.srl_withdraw_record).finishRefresh(false)
            return
        }
        mPage--
        findViewById<SmartRefreshLayout>(R.id.srl_withdraw_record).finishLoadMore(false)
    }

    override fun pageLoadSucceed() {
        // Page 1 means the request came from a refresh or the first load.
        if(mPage == 1){
            findViewById<SmartRefreshLayout>(R.id.srl_withdraw_record).finishRefresh(true)
        }else{
            findViewById<SmartRefreshLayout>(R.id.srl_withdraw_record).finishLoadMore(true)
        }
        onPageLoaded()
    }

    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    private fun loadPage() {
        requestWithdrawRecordAPI()
    }

    private fun onPageLoaded(){
        bindRecordViews()
    }

    private fun bindRecordViews(){
        // A null model leaves the list as it is.
        mWithdrawRecordModel?.apply {
            if(this.data == null){
                return
            }
            // With the limit of 20, a page of 7 rows means there is nothing after it, so load-more
            // is turned off.
            if(this.data.size < mLimit){
                findViewById<SmartRefreshLayout>(R.id.srl_withdraw_record).setNoMoreData(true)
            }
            // The empty text shows only when the first page has no rows. An empty later page just
            // ends the load-more.
            if(this.data.isEmpty() && mPage == 1){
                findViewById<TextView>(R.id.tv_withdraw_record_empty).visibility = View.VISIBLE
            }
            // Each page gets its own sub-adapter, so a position counts from 0 within that page.
            // Rows are read from the model captured here, so a later response that replaces the
            // field does not change pages already shown.
            mDelegateAdapter?.addAdapter(object :GPHDelegateAdapter(this@WithdrawRecordActivity,
                LinearLayoutHelper(),
                R.layout.item_withdraw_record,
                this.data.size, VIEW_TYPE_WITHDRAW_RECORD){
                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)
                    val rowModel = this@apply.data[position]
                    holder.itemView.findViewById<TextView>(R.id.tv_withdraw_record_date).text = rowModel.createTime
                    // The withdrawn amount is shown with a leading minus sign.
                    holder.itemView.findViewById<TextView>(R.id.tv_withdraw_record_money).text = "-${DoubleHelper.D2String(rowModel.withdrawalsMoney)}"
                }
            })
        }
    }

    private fun requestWithdrawRecordAPI() {
        // The session token, page and page size are sent as query parameters.
        val args = arrayOf(
            "token" to AccountHelper.getToken(this),
            "page" to mPage.toString(),
            "limit" to mLimit.toString()
        )
        // With no context, nothing is sent and no waiting layer is shown.
        val context = obtainContext()?:return
        WaitingLayerUtils.waitingShow(context)
        val url = REQUEST_HOST + "/installmasterwithdrawalsrecords/queryMasterWithdrawalsRecords"
        val requestParams = RequestParams()
        for (arg in args) {
            requestParams.put(arg.first, arg.second)
        }
        HttpUtil.get(url, requestParams, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, response: String?) {
                super.onSuccess(statusCode, response)
                // An empty body is reported as missing data.
                if (response == null || response.isEmpty()) {
                    onRequestFailedLoading(this@WithdrawRecordActivity, "/installmasterwithdrawalsrecords/queryMasterWithdrawalsRecords",
                        context.getString(R.string.str_data_null), true)
                    return
                }
                Log.e("/installmasterwithdrawalsrecords/queryMasterWithdrawalsRecords", response)
                cacheAPI(this, "/installmasterwithdrawalsrecords/queryMasterWithdrawalsRecords", response)
                val gson = Gson()
                val responseModel: ResponseModel?
                val withdrawRecordModel: WithdrawRecordModel?
                // A body that is not JSON (an error page) parses to no model: the data error below.
                responseModel = try { gson.fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // The same body is parsed twice: ResponseModel gives the code and message, and
                // WithdrawRecordModel gives the rows.
                withdrawRecordModel = try { gson.fromJson(response, WithdrawRecordModel::class.java) } catch (e: JsonParseException) { null }
                if (responseModel == null) {
                    onRequestFailedLoading(this@WithdrawRecordActivity, "/installmasterwithdrawalsrecords/queryMasterWithdrawalsRecords",
                        context.getString(R.string.str_data_error) + response, true)
                    return
                }
                // Code 401 is reported first, then onTokenLose is called.
                if (responseModel.code == 401) {
                    this@WithdrawRecordActivity.obtainContext()?:return
                    onRequestFailedLoading(this@WithdrawRecordActivity, "/installmasterwithdrawalsrecords/queryMasterWithdrawalsRecords",
                        responseModel.msg, true, responseModel.code)
                    this@WithdrawRecordActivity.onTokenLose()
                } else if (responseModel.code == 500) {
                    (this@WithdrawRecordActivity.obtainContext()?:return).apply {
                        WaitingLayerUtils.waitingDismiss()
                        // A 500 code closes the waiting layer and goes to on500Error instead of
                        // the common failure report.
                        this@WithdrawRecordActivity.on500Error("/installmasterwithdrawalsrecords/queryMasterWithdrawalsRecords",responseModel.msg,
                            -1)
                    }
                } else if (responseModel.code != 0) {
                    // Any other nonzero code is reported with the server's message and code.
                    onRequestFailedLoading(this@WithdrawRecordActivity, "/installmasterwithdrawalsrecords/queryMasterWithdrawalsRecords",
                        responseModel.msg, true, responseModel.code)
                } else {
                    (this@WithdrawRecordActivity.obtainContext()?:return).apply {
                        // Code 0 is success.
                        WaitingLayerUtils.waitingDismiss()
                        // The model must be stored before pageLoadSucceed, because bindRecordViews
                        // reads it from this field.
                        this@WithdrawRecordActivity.mWithdrawRecordModel = withdrawRecordModel
                        this@WithdrawRecordActivity.pageLoadSucceed()
                    }
                }

            }

            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                // Log rejects a null message, so a missing body is logged as text
                Log.e("onFailure", content.toString())
                // When the request itself fails, the message depends on whether a network is
                // available at that moment.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(this@WithdrawRecordActivity, "/installmasterwithdrawalsrecords/queryMasterWithdrawalsRecords",
                        context.getString(R.string.str_no_network), true)
                } else {
                    onRequestFailedLoading(this@WithdrawRecordActivity, "/installmasterwithdrawalsrecords/queryMasterWithdrawalsRecords",
                        context.getString(R.string.str_server_no_response), true)
                }
            }
        })
    }
}
