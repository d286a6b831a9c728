/*
 * Shows the signed-in user's received evaluations as a paged, pull-to-refresh list. A refresh
 * clears every sub-adapter, resets mPage to 1 and requests; load-more advances mPage first and
 * then requests. The HTTP handler checks the reply's code, stores the parsed page in mCommentModel
 * and calls pageLoadSucceed. That method finishes the refresh or load-more and appends adapters: a
 * score header on page one, then one block per page of comments. mPage is shared by the request,
 * success and failure paths, so it must hold the page being loaded before loadPage runs.
 */
package com.quaritix.gphfix.main.mine.comment

import android.os.Bundle
import android.util.Log
import android.view.View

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
import com.quaritix.gphfix.model.CommentModel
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

import kotlinx.android.synthetic.main.activity_comment.*
import kotlinx.android.synthetic.main.item_comment.view.*
import kotlinx.android.synthetic.main.item_comment_header.view.*

import org.jetbrains.anko.sdk27.coroutines.onClick

class CommentActivity : BaseActivity(), IMultipleStatusPage {
    /**
     * Holds only the latest page's reply; each load replaces it rather than merging.
     */
    private var mCommentModel: CommentModel? = null

    private var mDelegateAdapter: DelegateAdapter? = null
    /**
     * One-based page number sent to the server; the value 1 is also how the success path tells a
     * refresh from a load-more.
     */
    private var mPage = 1
    /**
     * Page size sent as the limit parameter; a reply shorter than this marks the list as ended.
     */
    private var mLimit = 10

    companion object {
        /**
         * View type ids given to the sub-adapters; the recycled pool caps below are keyed by these
         * same values.
         */
        private const val VIEW_TYPE_HEADER = 0x10
        private const val VIEW_TYPE_COMMENT = 0x11
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        bindData()
    }

    private fun bindData() {
        iv_tool_bar_back?.onClick {
            finish()
        }

        v_tool_bar_line?.visibility = View.VISIBLE

        tv_tool_bar_title?.text = "我的评价"

        val layoutManager = VirtualLayoutManager(this)
        rv_comment.layoutManager = layoutManager

        // set the recycled views pool
        val viewPool = RecyclerView.RecycledViewPool()
        rv_comment.setRecycledViewPool(viewPool)
        // There is only one header, and comment views are capped at 10, matching the default page
        // size.
        viewPool.setMaxRecycledViews(VIEW_TYPE_HEADER, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_COMMENT, 10)

        mDelegateAdapter = DelegateAdapter(layoutManager)
        rv_comment.adapter = mDelegateAdapter

        srl_comment.setOnRefreshListener {
            refreshPage()
        }

        srl_comment.setOnLoadMoreListener {
            // The page number advances before the request, so the success handler sees the page
            // being loaded and chooses finishLoadMore rather than finishRefresh.
            mPage++
            loadPage()
        }

        refreshPage()
    }

    override fun refreshPage() {
        // The network check comes before the clear, so comments already shown stay on screen when
        // offline.
        if (!NetworkHelper.isNetworkAvailable(this)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }

        // Clearing drops the header and every page block, so page one rebuilds both;
        // setNoMoreData(false) re-enables load-more after an earlier page had ended the list.
        mDelegateAdapter?.clear()
        srl_comment.setNoMoreData(false)
        mPage = 1
        loadPage()
    }

    override fun pageLoadFailed(errorMsg: String?) {
        errorMsg?.let {
            if (it.isNotEmpty()) {
                showMsg(it)
            }
        }

        // The empty hint is not laid over comments still shown.
        if (mDelegateAdapter?.itemCount == 0) tv_comment_empty.visibility = View.VISIBLE

        // A failed load-more gives its page back, so the next pull asks for it again. Anything
        // else is a first load or a refresh.
        if (srl_comment.isLoading) {
            mPage--
            srl_comment.finishLoadMore(false)
        } else {
            srl_comment.finishRefresh(false)
        }
    }

    override fun pageLoadSucceed() {
        tv_comment_empty.visibility = View.GONE

        // Page 1 is a first load or a refresh, so the refresh indicator is the one to stop.
        if (mPage == 1) {
            srl_comment.finishRefresh(true)
        } else {
            srl_comment.finishLoadMore(true)
        }

        onPageLoaded()
    }

    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    private fun loadPage() {
        requestCommentListAPI()
    }

    private fun onPageLoaded() {
        // The header is added only with the first page, so it sits above all later page blocks.
        if (mPage == 1) {
            bindHeaderView()
        }
        bindCommentViews()
    }

    private fun bindHeaderView() {
        val headerAdapter = object : GPHDelegateAdapter(
            this, LinearLayoutHelper(),
            R.layout.item_comment_header, 1, VIEW_TYPE_HEADER
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // mCommentModel is read when the row binds, not when the adapter is made, so a
                // rebind shows whatever page was loaded last.
                holder.itemView.tv_comment_count.text = mCommentModel?.compositeScore?.toString() ?: ""
                holder.itemView.rb_comment_count.rating = mCommentModel?.compositeScore?.toFloat() ?: 0.0f
            }
        }

        mDelegateAdapter?.addAdapter(headerAdapter)
    }

    private fun bindCommentViews() {
        val commentViewDatas = mCommentModel?.data
        // Example: with a limit of 10, a reply of 7 items ends the list. A full reply of 10 keeps
        // load-more on, and the next empty reply then ends it.
        if (null == commentViewDatas || commentViewDatas.isEmpty() || commentViewDatas.size < mLimit) {
            srl_comment.setNoMoreData(true)
        }

        // A missing list adds nothing, but the empty hint was already hidden by pageLoadSucceed.
        if (commentViewDatas == null) return

        // An empty first page leaves only the header and shows the empty hint.
        if (mPage == 1 && commentViewDatas.size == 0) {
            tv_comment_empty.visibility = View.VISIBLE
            return
        }

        // Each page gets its own sub-adapter holding that page's list, so the bind position is
        // local to the page and indexes straight into commentViewDatas.
        val adapter = object : GPHDelegateAdapter(
            this, LinearLayoutHelper(),
            R.layout.item_comment, commentViewDatas.size, VIEW_TYPE_COMMENT
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val commentViewData = commentViewDatas[position]
                holder.itemView.tv_comment_content.text = commentViewData.content
                // The nickname is always the fixed anonymous label; only the content comes from
                // the data.
                holder.itemView.tv_comment_nick_name.text = "匿名"
            }
        }

        mDelegateAdapter?.addAdapter(adapter)
    }

    // --------- API ---------

    // 获取评价列表
    private fun requestCommentListAPI() {
        // Sent as query parameters of a GET; page and limit are sent as strings.
        val body = arrayOf(
            "token" to AccountHelper.getToken(this),
            "page" to mPage.toString(),
            "limit" to mLimit.toString()
        )

        val url = "/installmastermy/getEvaluateList"
        val isLoadingShown = true
        // Without a context no waiting layer is shown and no request is made.
        val context = obtainContext() ?: return
        if (isLoadingShown) {
            WaitingLayerUtils.waitingShow(context)
        }
        val param = RequestParams()
        body.forEach {
            param.put(it.first, it.second)
        }
        HttpUtil.get(REQUEST_HOST + url, param, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (null == content || content.isEmpty()) {
                    onRequestFailedLoading(
                        this@CommentActivity, url,
                        context.getString(com.quaritix.reslib.R.string.str_data_null),
                        isLoadingShown
                    )
                    return
                }
                Log.e(url, content)
                // The raw body is cached under the path before its code is checked, so error
                // replies are cached too.
                cacheAPI(this, url, content)
                // The same body is parsed twice: ResponseModel for the status code and message,
                // CommentModel for the list data.
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                val responseData by lazy { Gson().fromJson(content, CommentModel::class.java) }
                if (null == responseModel) {
                    onRequestFailedLoading(
                        this@CommentActivity,
                        url, context.getString(com.quaritix.reslib.R.string.str_data_error) + content, isLoadingShown
                    )
                    return
                }
                // The failure is reported first, then the token-loss handling runs.
                if (responseModel.code == 401) {//token失效  账号被挤等行为
                    if (obtainContext() == null) return
                    onRequestFailedLoading(
                        this@CommentActivity,
                        url, responseModel.msg ?: "", isLoadingShown,
                        responseModel.code
                    )
                    onTokenLose()
                    return
                }
                // Code 500 dismisses the waiting layer here and goes to on500Error with -1, not
                // through onRequestFailedLoading.
                if (responseModel.code == 500) {
                    if (obtainContext() == null) return
                    if (isLoadingShown) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    on500Error(url, responseModel.msg ?: "", -1)
                    return
                }
                // Any other nonzero code is a plain failure carrying the server's message.
                if (responseModel.code != 0) {
                    onRequestFailedLoading(
                        this@CommentActivity,
                        url, responseModel.msg ?: "", isLoadingShown, responseModel.code
                    )
                    return
                }
                // If the activity no longer gives a context, the list and its views are left
                // untouched.
                if (obtainContext() == null) return
                if (isLoadingShown) {
                    WaitingLayerUtils.waitingDismiss()
                }
                mCommentModel = responseData
                pageLoadSucceed()
            }

            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                Log.e("onFailure", content ?: "")
                // The network check tells an offline device apart from a server that did not
                // answer, so each gets its own message.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(
                        this@CommentActivity, url,
                        context.getString(com.quaritix.reslib.R.string.str_no_network),
                        isLoadingShown
                    )
                    return
                }
                onRequestFailedLoading(
                    this@CommentActivity, url,
                    context.getString(com.quaritix.reslib.R.string.str_server_no_response),
                    isLoadingShown
                )
            }
        })
    }
}
