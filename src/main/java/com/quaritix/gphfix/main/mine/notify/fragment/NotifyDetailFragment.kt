/*
 * Shows one category of notification messages as a paged list with pull-to-refresh and load-more,
 * fetched from the server by page and limit. bindData reads the type and title from the fragment
 * arguments, builds the RecyclerView on a VirtualLayoutManager with a DelegateAdapter, wires the
 * refresh layout, then starts the first load. Each successful fetch stores that page in
 * mNotifyDetailModel, and pageLoadSucceed appends one delegate adapter for it. mPage is the shared
 * state that decides which indicator, refresh or load-more, gets finished. A long press on a row
 * opens a popup whose delete action posts a deletion and then reloads from page 1.
 */
package com.quaritix.gphfix.main.mine.notify.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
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
import com.quaritix.gphfix.model.NotifyModel
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.fragment_notify_detail.*
import kotlinx.android.synthetic.main.item_notify.view.*
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

/**
 * Implements the IMultipleStatusPage callbacks refreshPage, pageLoadFailed, pageLoadSucceed and
 * onRequestFailed, which the request handlers below drive.
 */
class NotifyDetailFragment : BaseFragment(), IMultipleStatusPage {

    /**
     * Sent as installMessageTypeId. Type 1 and type 2 each choose a row icon, and type 1 also
     * chooses installMessageDetailId as the delete key; any other value skips row binding in
     * onBindViewHolder.
     */
    private var mNotifyType: Int = 0

    /**
     * Holds only the most recently fetched page; each successful fetch replaces it, and
     * bindNotifyDetailViews reads it.
     */
    private var mNotifyDetailModel: NotifyModel? = null

    /**
     * Default title, kept when no name argument was passed.
     */
    private var mNotifyTypeName: String = "通知"

    /**
     * One-based page number sent with each request; the value 1 marks a refresh rather than a
     * load-more.
     */
    private var mPage: Int = 1

    /**
     * Page size sent to the server; a page with fewer items than this marks the end of the list.
     */
    private var mLimit: Int = 10

    /**
     * Each loaded page becomes its own child adapter here; refreshPage clears them all.
     */
    private var mDelegateAdapter: DelegateAdapter? = null

    companion object {

        /**
         * Every page delegate uses this one view type, so they all share the recycled pool sized
         * in bindData.
         */
        private const val VIEW_TYPE_NOTIFY: Int = 0x11

        const val KEY_NOTIFY_TYPE: String = "NotifyDetailFragment_mNotifyType"

        const val KEY_NOTIFY_TYPE_NAME: String = "NotifyDetailFragment_mNotifyTypeName"

        /**
         * bindData reads both values back from the arguments, so the fragment must be created
         * through this method to show a specific type and title.
         */
        fun newInstance(type: Int, name: String): NotifyDetailFragment {
            val fragment = NotifyDetailFragment()
            val bundle = Bundle()
            bundle.putInt(KEY_NOTIFY_TYPE, type)
            bundle.putString(KEY_NOTIFY_TYPE_NAME, name)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun bindLayoutRes(): Int = R.layout.fragment_notify_detail

    override fun bindData() {
        //获取传递的信息类型
        mNotifyType = arguments?.getInt(KEY_NOTIFY_TYPE, 0) ?: mNotifyType
        // getString gives null when the key is absent, so the elvis operator keeps the default
        // title.
        mNotifyTypeName = arguments?.getString(KEY_NOTIFY_TYPE_NAME) ?: mNotifyTypeName

        //title
        iv_tool_bar_back?.onClick {
            activity?.finish()
        }
        v_tool_bar_line?.visibility = View.VISIBLE
        tv_tool_bar_title?.text = mNotifyTypeName
        //创建 VirtualLayoutManager
        val layoutManager = VirtualLayoutManager(activity!!)
        //设置布局管理器
        rv_notify_detail.layoutManager = layoutManager
        //设置回收复用池
        val recyclerViewPool = RecyclerView.RecycledViewPool()
        rv_notify_detail.setRecycledViewPool(recyclerViewPool)
        // Keeps up to 10 spare item views of the shared view type for reuse across all page
        // delegates.
        recyclerViewPool.setMaxRecycledViews(VIEW_TYPE_NOTIFY, 10)
        //设置适配器
        mDelegateAdapter = DelegateAdapter(layoutManager)
        rv_notify_detail.adapter = mDelegateAdapter

        srl_notify_detail.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshPage()
            }
        })
        srl_notify_detail.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page number goes up before the request so that the query carries the next
                // page. pageLoadSucceed tests mPage == 1 to choose between ending a refresh and
                // ending a load-more; pageLoadFailed gives the page back.
                mPage ++
                loadPage()
            }
        })

        // The first page loads as soon as the views are bound, without a pull gesture.
        refreshPage()
    }

    override fun refreshPage() {
        if (activity == null) {
            return
        }

        // Checked before clearing, so an offline refresh only reports the failure and the rows
        // already shown stay in place.
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        tv_notify_detail_empty.visibility = View.GONE
        //recycle view clear.
        mDelegateAdapter?.clear()
        // Resets the end-of-list flag that a short last page set, so load-more works again after
        // the refresh.
        srl_notify_detail.setNoMoreData(false)
        mPage = 1
        loadPage()
    }

    override fun pageLoadFailed(errorMsg: String?) {
        // A null or empty message shows nothing; the indicator is still finished below.
        if (errorMsg != null && errorMsg.isNotEmpty()) {
            showMsg(errorMsg)
        }
        //finish load. A failed load-more gives its page back, so the next pull asks for it again.
        if (srl_notify_detail.isLoading) {
            mPage--
            srl_notify_detail.finishLoadMore(false)
        } else {
            srl_notify_detail.finishRefresh(false)
        }
    }

    /**
     * mPage is 1 only on a refresh, because load-more raises it before requesting.
     */
    override fun pageLoadSucceed() {
        //finish load.
        if (mPage == 1) {
            srl_notify_detail.finishRefresh(true)
        } else {
            srl_notify_detail.finishLoadMore(true)
        }
        onPageLoaded()
    }

    /**
     * Routes request failures into pageLoadFailed, so the spinner is closed and a message is
     * shown.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    private fun loadPage() {
        requestNotifyDetailAPI()
    }

    private fun onPageLoaded() {
        bindNotifyDetailViews()
    }

    private fun bindNotifyDetailViews() {
        // Reads the page that the success handler just stored.
        val notifyItems = mNotifyDetailModel?.data
        // With mLimit 10: a page of 7 items sets no-more-data; a page of exactly 10 allows another
        // load-more, and if that page comes back empty it sets the flag then.
        if (notifyItems == null || notifyItems.isEmpty() || notifyItems.size < mLimit){
            //no more data.
            srl_notify_detail.setNoMoreData(true)
        }
        // The empty notice shows only when the first page has no items; an empty later page leaves
        // the list as it is.
        if (mPage == 1 && (notifyItems == null || notifyItems.isEmpty())) {
            tv_notify_detail_empty.visibility = View.VISIBLE
        }
        if (notifyItems == null) {
            return
        }
        // One delegate per page, sized to that page's item count; the position it receives is
        // within this page, so it indexes notifyItems directly.
        val delegate = object : GPHDelegateAdapter(activity as Context,
                LinearLayoutHelper(),
                R.layout.item_notify,
                notifyItems.size,
                VIEW_TYPE_NOTIFY) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                //做数据绑定的、设置监听器的、改变监听器的状态...
                super.onBindViewHolder(holder, position)
                val item = notifyItems[position]
                when (mNotifyType) {
                    1 -> {
                        holder.itemView.iv_notify_icon.imageResource = R.mipmap.ic_notify_system
                    }
                    2 -> {
                        holder.itemView.iv_notify_icon.imageResource = R.mipmap.ic_notify_service
                    }
                    else -> return
                }
                holder.itemView.tv_notify_title.text = item.name
                holder.itemView.tv_notify_date.text = item.createTime
                holder.itemView.tv_notify_content.text = item.content
                holder.itemView.onLongClick {
                    // The delete key depends on the type: installMessageDetailId for type 1,
                    // orderMessgeId otherwise.
                    showPopupWindow(holder.itemView,if (mNotifyType == 1) item.installMessageDetailId else item.orderMessgeId,mNotifyType)
                }
            }
        }
        mDelegateAdapter?.addAdapter(delegate)
        // On page 1 the adapter was just cleared by refreshPage, so the whole list is redrawn.
        if (mPage == 1)
        mDelegateAdapter?.notifyDataSetChanged()
    }
    /**
     * 弹窗菜单
     */
    fun showPopupWindow(v:View,messageId:Int,type:Int){
        // 加载弹出框的布局
        val contentView = LayoutInflater.from(activity as Context).inflate(R.layout.operate_chat, null)
        // 生成一个弹窗对象
        var curPopupWindow = PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
        //测量弹窗内容尺寸
        contentView.measure(0,0)
        curPopupWindow.apply {
            isTouchable = true
            isOutsideTouchable = true
            //自定义显示位置(location(0):距屏幕左侧距离,location(1):距屏幕顶部距离)
            var location = IntArray(2)
            v.getLocationInWindow(location)
            //控件的高度
            var itemHeight = v.height
            //弹窗高度加控件高度
            var maxHeight = contentView.measuredHeight
            // Needed space is the popup height plus the row height, for example 100 + 220 = 320.
            maxHeight+=itemHeight
            //这个是实际位移+自定义位移的总类
            var width = v.width*6/11
            var height = 0-(itemHeight*3)/11
            var realY = -maxHeight+itemHeight*3/11
            // 获取屏幕尺寸
            val metrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
            //判断当前控件位置加上弹窗高度超过屏幕高度,使得显示位置在item控件上方
            if (metrics.heightPixels-location.get(1)<maxHeight){
                showAsDropDown(v,width, realY)
            }else{
                showAsDropDown(v,width, height)
            }
            // When the popup closes, the row background is set back to white.
            setOnDismissListener {
                v.setBackgroundColor(Color.parseColor("#ffffff"))
            }
        }
        val tvDelete = contentView.findViewById<TextView>(R.id.tv_delete_chat)
        // The popup is closed first; a successful delete then triggers a full refresh.
        tvDelete.onClick {
            curPopupWindow.dismiss()
            requestDeleteMessageAPI(messageId,type)
        }

    }

    private fun requestNotifyDetailAPI() {
        // The token, the page, the limit and the type go out as query parameters; mPage has
        // already been set by refreshPage or load-more.
        val params = arrayOf(
                "token" to AccountHelper.getToken(activity as Context),
                "page" to mPage.toString(),
                "limit" to mLimit.toString(),
                "installMessageTypeId" to mNotifyType.toString()
        )
        val relUrl = "/installmessageorderuser/getMessageDetailList"
        val isLoading = true
        // Without a context the method returns before the waiting layer is shown, so no spinner is
        // left open.
        val context = obtainContext() ?: return
        val handler = object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, responseString: String?) {
                super.onSuccess(statusCode, responseString)
                if (responseString == null || responseString.isEmpty()) {
                    onRequestFailedLoading(this@NotifyDetailFragment, relUrl, context.getString(R.string.str_data_null), isLoading)
                    return
                }
                //cache
                Log.e(relUrl,responseString)
                // The raw body is passed to cacheAPI before any parsing.
                cacheAPI(this, relUrl, responseString)
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val commonModel = try { Gson().fromJson(responseString, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // Lazy, so the full NotifyModel is parsed only after the common code checks pass.
                val respModel by lazy { Gson().fromJson(responseString, NotifyModel::class.java) }
                if (commonModel == null) {
                    onRequestFailedLoading(this@NotifyDetailFragment, relUrl, "${context.getString(R.string.str_data_error)}$responseString", isLoading)
                    return
                } else {
                    // Response codes: 401 reports the failure and calls onTokenLose; 500 goes to
                    // on500Error instead of the normal failure path; any other code that is not 0
                    // is a failure; 0 continues to bind.
                    if (commonModel.code == 401) {
                        //加载失败
                        if (obtainContext() == null) {
                            return
                        }
                        onRequestFailedLoading(this@NotifyDetailFragment, relUrl, commonModel.msg, isLoading, commonModel.code)
                        //token 失效
                        onTokenLose()
                        return
                    } else if (commonModel.code == 500) {
                        //加载失败
                        if (obtainContext() == null) {
                            return
                        }
                        if (isLoading) {
                            // This branch does not use onRequestFailedLoading, so the waiting
                            // layer is closed here directly.
                            WaitingLayerUtils.waitingDismiss()
                        }
                        on500Error(relUrl, commonModel.msg, -1)
                        return
                    } else if (commonModel.code != 0) {
                        //加载失败
                        onRequestFailedLoading(this@NotifyDetailFragment, relUrl, commonModel.msg, isLoading, commonModel.code)
                        return
                    }
                }
                if (obtainContext() == null) {
                    return
                }
                // isLoading is fixed true, so the layer shown before the request is always
                // dismissed on success.
                if (isLoading) {
                    WaitingLayerUtils.waitingDismiss()
                }
                //bind data
                mNotifyDetailModel = respModel
                // Stores the page before pageLoadSucceed, because bindNotifyDetailViews reads the
                // field.
                pageLoadSucceed()
            }

            override fun onFailure(throwable: Throwable, content: String?) {
                super.onFailure(throwable, content)
                Log.e("onFailure",content ?: "")
                // The failure message tells a lost connection apart from a server that did not
                // answer.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(this@NotifyDetailFragment, relUrl, context.getString(R.string.str_no_network), isLoading)
                    return
                }
                onRequestFailedLoading(this@NotifyDetailFragment, relUrl, context.getString(R.string.str_server_no_response), isLoading)
            }
        }
        // Shown just before sending; each success branch and the failure reports that follow are
        // expected to close it.
        WaitingLayerUtils.waitingShow(context)
        val requestParams = RequestParams()
        for (pair in params) {
            requestParams.put(pair.first, pair.second)
        }
        // The list is fetched with GET; the delete below uses POST.
        HttpUtil.get(REQUEST_HOST + relUrl, requestParams, handler)
    }


    /**
     * Deletes one message by the key that matches its type, then reloads the list.
     */
    private fun requestDeleteMessageAPI(messageId:Int,type: Int) {
        val paramsTemp: Array<Pair<String, String>>
        if(type == 1){
            paramsTemp = arrayOf<Pair<String, String>>("installMessageDetailId" to messageId.toString())
        }else{
            paramsTemp = arrayOf<Pair<String, String>>("orderMessgeId" to messageId.toString())
        }

    // The token comes first, then the one id pair is spread in from paramsTemp.
    val params = arrayOf("token" to AccountHelper.getToken(activity as Context),*paramsTemp)
        val relUrl="/installmessageorderuser/deleteMessage"
        val isLoading = true
        val context = obtainContext() ?: return
        val handler = object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, responseString: String?) {
                super.onSuccess(statusCode, responseString)
                if (responseString == null || responseString.isEmpty()) {
                    onRequestFailedLoading(this@NotifyDetailFragment, relUrl, context.getString(R.string.str_data_null), isLoading)
                    return
                }
                //cache
                Log.e(relUrl,responseString)
                cacheAPI(this, relUrl, responseString)
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val commonModel = try { Gson().fromJson(responseString, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                if (commonModel == null) {
                    onRequestFailedLoading(this@NotifyDetailFragment, relUrl, "${context.getString(R.string.str_data_error)}$responseString", isLoading)
                    return
                } else {
                    if (commonModel.code == 401) {
                        //加载失败
                        if (obtainContext() == null) {
                            return
                        }
                        onRequestFailedLoading(this@NotifyDetailFragment, relUrl, commonModel.msg, isLoading, commonModel.code)
                        //token 失效
                        onTokenLose()
                        return
                    } else if (commonModel.code == 500) {
                        //加载失败
                        if (obtainContext() == null) {
                            return
                        }
                        if (isLoading) {
                            WaitingLayerUtils.waitingDismiss()
                        }
                        on500Error(relUrl, commonModel.msg, -1)
                        return
                    } else if (commonModel.code != 0) {
                        //加载失败
                        onRequestFailedLoading(this@NotifyDetailFragment, relUrl, commonModel.msg, isLoading, commonModel.code)
                        return
                    }
                }
                if (obtainContext() == null) {
                    return
                }
                if (isLoading) {
                    WaitingLayerUtils.waitingDismiss()
                }
                //bind data
                showMsg(commonModel.msg)
                // Reloads from page 1, so the deleted row disappears and paging starts over.
                refreshPage()
            }

            override fun onFailure(throwable: Throwable, content: String?) {
                super.onFailure(throwable, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(this@NotifyDetailFragment, relUrl, context.getString(R.string.str_no_network), isLoading)
                    return
                }
                onRequestFailedLoading(this@NotifyDetailFragment, relUrl, context.getString(R.string.str_server_no_response), isLoading)
            }
        }
        WaitingLayerUtils.waitingShow(context)
        val requestParams = RequestParams()
        for (pair in params) {
            requestParams.put(pair.first, pair.second)
        }
        // Sends the token and the message id as POST parameters to the delete endpoint.
        HttpUtil.post(REQUEST_HOST + relUrl, requestParams, handler)
    }

}
