/*
 * Shows one work order in its in-service state and lets the worker finish it. bindData sets up the
 * toolbar and a vlayout RecyclerView, then calls refreshPage, which clears the list and posts the
 * detail request. When that request succeeds the reply is stored in mBillDetailModel, and
 * pageLoadSucceed adds four single-item sections (detail, images, contacts, totals) that read that
 * model each time they bind. A postponement prompt posts the worker's choice, and the completion
 * button opens a photo dialog whose result is posted for acceptance. Both posts close the screen
 * when they succeed. initData must run before bindData, because every request uses the id read
 * from the arguments.
 */
package com.quaritix.gphfix.main.bill.detail.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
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
import com.quaritix.gphfix.utils.TakePictureManager
import com.quaritix.gphfix.widget.AcceptanceDialog
import com.quaritix.gphfix.widget.MapDialog
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.StringHelper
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
 *  description : 工单详情-服务中
 */
class BillInServiceFragment : BaseFragment(), IMultipleStatusPage{

    /**
     * The keys written in newInstance ("billId", "billType") must match the keys initData reads
     * back, or both ids stay empty.
     */
    companion object{

        /**
         * Each constant is the view type of exactly one section adapter, and bindData caps the
         * recycled-view pool per type with the same values.
         */
        private const val VIEW_TYPE_DETAIL = 16
        private const val VIEW_TYPE_IMG = 17
        private const val VIEW_TYPE_CONTACT = 18
        private const val VIEW_TYPE_TOTAL = 19

        fun newInstance(id: String , billType:String): BaseFragment{
            val fragment = BillInServiceFragment()
            val bundle = Bundle()
            bundle.putString("billId", id)
            bundle.putString("billType",billType)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Filled from the arguments and sent as orderNo in the detail and acceptance requests. It
     * stays empty if the arguments were null.
     */
    private var mBillId = ""
    /**
     * Sent as "type" with the detail request and copied into the model before the totals section
     * binds.
     */
    private var mBillType = ""

    private var mDelegateAdapter: DelegateAdapter? = null
    /**
     * Written only when the detail request succeeds. The four section adapters read it lazily, so
     * a refresh shows the newest reply once the adapters are rebound.
     */
    internal var mBillDetailModel : FixBillModel? =null
    /**
     * Replaced with a new dialog on every tap of the completion button; only the latest one is
     * kept.
     */
    private var mAcceptanceDialog: AcceptanceDialog? = null

    //拍照工具
    private var takePictureManager: TakePictureManager? = null

    override fun bindLayoutRes() = R.layout.fragment_bill_detail

    override fun initData() {
        // Without arguments there is no bill id to load, so the screen backs out at once and the
        // ids keep their empty defaults.
        if(arguments == null){
            activity?.onBackPressed()
            return
        }
        // getString with a default yields "" instead of null when a key is missing, which keeps
        // the non-null String fields valid.
        mBillId = arguments!!.getString("billId", "")
        mBillType = arguments!!.getString("billType","")
    }

    override fun bindData() {
        // The back arrow, title, divider and submit button are all in the shared bill-detail
        // layout; this state shows the divider and the submit button and gives them this page's
        // texts.
        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { activity?.onBackPressed() }    //返回
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "服务中"
        requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).text = "完 工"
        requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).visibility = View.VISIBLE
        // The completion button does not finish the order directly; it opens the acceptance
        // dialog, which collects photos and advice first.
        requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).onClick {

            submitFinished()

        }

        //RecyclerView布局完成期望最大ViewType
        val context = activity ?: return    //上下文
        // If the fragment has no activity, setup stops here: mDelegateAdapter stays null and no
        // first load is started.
        val virtualLayoutManager = VirtualLayoutManager(context)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_bill_detail)
        recyclerView.layoutManager = virtualLayoutManager
        // One pool serves all sections. Each section has a single item, so at most one recycled
        // view per type (16 to 19) is kept.
        val viewPool = RecyclerView.RecycledViewPool()
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).setRecycledViewPool(viewPool)
        viewPool.setMaxRecycledViews(BillInServiceFragment.VIEW_TYPE_DETAIL, 1)
        viewPool.setMaxRecycledViews(BillInServiceFragment.VIEW_TYPE_IMG, 1)
        viewPool.setMaxRecycledViews(BillInServiceFragment.VIEW_TYPE_CONTACT, 1)
        viewPool.setMaxRecycledViews(BillInServiceFragment.VIEW_TYPE_TOTAL, 1)
        // DelegateAdapter joins the sub-adapters that onPageLoaded adds later, in the order they
        // are added.
        mDelegateAdapter = DelegateAdapter(virtualLayoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).adapter = mDelegateAdapter
        // Pulling to refresh runs the same path as the first load, so the section adapters are
        // rebuilt after each pull.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshPage()
            }
        })

        // The first load starts here. The refresh layout is told to finish later, from
        // pageLoadSucceed or pageLoadFailed.
        refreshPage()   //刷新页面
    }

    /**
     * Checks the network first. Only if it is available does it clear the list and start a new
     * detail request.
     */
    override fun refreshPage() {
        //网络不可用
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        //刷新页面
        mDelegateAdapter?.clear()
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).setNoMoreData(false)
        loadPage()
    }

    /**
     * A null or empty message shows no toast, but the refresh indicator is still closed as failed.
     */
    override fun pageLoadFailed(errorMsg: String?) {
        if (null != errorMsg && errorMsg.isNotEmpty()) {
            showMsg(errorMsg)
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).finishRefresh(false)  //页面加载错误
    }

    /**
     * The indicator is finished before the sections are added, so the list fills right after the
     * spinner closes.
     */
    override fun pageLoadSucceed() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).finishRefresh(true) //页面加载成功
        onPageLoaded()
    }

    /**
     * Any failure reported with this fragment's url is shown the same way as a failed page load;
     * url and jsonCode are ignored.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    /** 页面逻辑 */
    /** 加载页面 */
    private fun loadPage() {
        requestBillDetailAPI(mBillId)
    }

    /** 页面加载成功 */
    private fun onPageLoaded() {
        // The call order sets the order of the sections on screen from top to bottom.
        bindDetailView()
        bindImgView()
        bindContactView()
        bindTotalView()
    }

    /** 绑定详情 */
    private fun bindDetailView() {
        //适配器配置
        val delegateAdapter = object:GPHDelegateAdapter(activity, LinearLayoutHelper()
                ,R.layout.item_bill_detail,1, BillInServiceFragment.VIEW_TYPE_DETAIL){
            // The model is read at bind time, not when the adapter is made. With no data the item
            // is left as super binds it.
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val data = mBillDetailModel?.data ?: return
                BindHelper.bindBillDetail(holder, data)
                holder.itemView.findViewById<ImageView>(R.id.iv_bill_detail_location).onClick {
                    // The map dialog gets the order's longitude and latitude exactly as the model
                    // holds them.
                    MapDialog.Builder(activity!!, data.longitude, data.latitude).create().show()
                }
            }
        }
        mDelegateAdapter?.addAdapter(delegateAdapter)
    }

    /** 绑定图片 */
    private fun bindImgView() {
        //适配器配置
        val delegateAdapter = object:GPHDelegateAdapter(activity, LinearLayoutHelper()
                ,R.layout.item_bill_pic,1, BillInServiceFragment.VIEW_TYPE_IMG){
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // If the model or its beforeConstructionImg list is null, the binding returns
                // early, so the section title is not set either.
                val data = mBillDetailModel?.data ?: return
                val images = data.beforeConstructionImg ?: return
                BindHelper.bindImgs(activity, holder, images)
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pic_title).text = "施工场地图和效果图"
            }
        }
        mDelegateAdapter?.addAdapter(delegateAdapter)
    }

    /** 绑定联系人 */
    private fun bindContactView() {
        //适配器配置
        val delegateAdapter = object:GPHDelegateAdapter(activity, LinearLayoutHelper()
                ,R.layout.item_bill_contacts,1, BillInServiceFragment.VIEW_TYPE_CONTACT){
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val data = mBillDetailModel?.data ?: return
                BindHelper.bindContact(holder, data)
                holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_chat).onClick {
                    // These pairs become extras of the chat activity's intent: the customer's IM
                    // user id, the reporting user id and the display name.
                    val params = arrayOf<Pair<String, Any?>>(
                            Pair("userId",data.tencentUserID),//客户userId
                            Pair("report_userId",data.userId),
                            Pair("imNickName",data.nickName)//客户姓名
                    )
                    //网络不可用时提示，否则进入聊天
                    if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                        showMsg(resources.getString(R.string.str_no_network))
                    } else {
                        AnkoInternals.internalStartActivity(requireActivity(), IMChatActivity::class.java, params)
                    }
                }
                holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_call).onClick {
                    // Dials the contact field of the same model the row was bound from.
                    SystemHelper.callPhone(activity!!, data.contact)
                }
            }
        }
        mDelegateAdapter?.addAdapter(delegateAdapter)
    }

    /** 绑定总计 */
    private fun bindTotalView(){
        //适配器配置
        val delegateAdapter = object:GPHDelegateAdapter(activity, LinearLayoutHelper()
                ,R.layout.item_bill_offer,1, BillInServiceFragment.VIEW_TYPE_TOTAL){
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // The type from the fragment arguments overwrites the model's own type field
                // before binding. The change is made on the shared model object, so it is still
                // there on later binds.
                val data = mBillDetailModel?.data ?: return
                data.type = mBillType
                BindHelper.bindTotal(holder, data)
            }
        }
        mDelegateAdapter?.addAdapter(delegateAdapter)
    }

    /** 提交验收条件 */
    private fun submitFinished(){
        // The presenter only forwards picture requests to this fragment, so the TakePictureManager
        // is created with this fragment and gets its results through onActivityResult here.
        mAcceptanceDialog = AcceptanceDialog.Builder(object:AcceptanceDialog.PicSelectPresenter(){
            override fun selectPic(listener: TakePictureManager.takePictureCallBackListener) {
                this@BillInServiceFragment.selectPic(listener)
            }
            override fun takePhoto(listener: TakePictureManager.takePictureCallBackListener) {
                this@BillInServiceFragment.takePhoto(listener)
            }
        },activity!!).apply {
            // The dialog is dismissed right after the acceptance request is started, so it closes
            // before the server replies. Success or failure shows up only through the request's
            // own handling.
            addInputFinishListener { imgs, adv, dialog ->
                requestAcceptanceAPI(mBillId, imgs, adv)
                dialog.dismiss()
            }
        }.create()
        mAcceptanceDialog?.show()

    }

    /** 拍照 */
    private fun takePhoto(listener: TakePictureManager.takePictureCallBackListener){
        // Each call makes a new manager and drops the old one, so only the most recent capture
        // receives results and permission callbacks.
        takePictureManager = TakePictureManager(this).apply {
            setTailor(1, 1, 800, 800, false)
        }
        takePictureManager?.startTakeWayByCarema()
        // The listener is attached after the capture starts; the picture comes back later through
        // onActivityResult, which forwards it to this manager.
        takePictureManager?.setTakePictureCallBackListener(listener)
    }

    /** 从相册选取 */
    private fun selectPic(listener: TakePictureManager.takePictureCallBackListener){
        takePictureManager = TakePictureManager(this).apply {
            setTailor(1, 1, 800, 800, false)
        }
        takePictureManager?.startTakeWayByAlbum()
        takePictureManager?.setTakePictureCallBackListener(listener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are dropped before the manager sees them, so its listener is
        // not called for them.
        if (resultCode != Activity.RESULT_OK)
            return
        takePictureManager?.attachToActivityForResult(requestCode, resultCode, data)
    }

    /**
     * Permission results go only to the current picture manager; the superclass handler is not
     * called.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        takePictureManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** API */


    /** 工单详情 */
    private fun requestBillDetailAPI(orderNo: String) {
        // Posts token, order number and type. On success it stores the reply, may prompt about a
        // postponement and then adds the sections. Every failure path ends in
        // onRequestFailedLoading or on500Error instead.
        val urlPath = "/installmasterorder/detail"
        val sendParams = arrayOf(
                Pair("token", AccountHelper.getToken(activity)),
                Pair("orderNo", orderNo),
                Pair("type",mBillType)
        )

        //对已绑定上下文检验
        val context = obtainContext()
        // No context means no waiting layer and no request, so the refresh indicator started by a
        // pull is never finished from here.
        if (context == null)
            return
        WaitingLayerUtils.waitingShow(context)    //显示等待层

        //请求参数配置
        val requestParams = RequestParams()
        for (param in sendParams) {
            // Each pair is copied into the form body; a null token from AccountHelper is passed on
            // to RequestParams as it is.
            requestParams.put(param.first, param.second)
        }

        //请求
        HttpUtil.post(REQUEST_HOST + urlPath, requestParams, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                //响应数据为空
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_data_null), true)

                    return
                }
                Log.e(urlPath, content)

                // The raw reply is passed to cacheAPI with the handler itself as the first
                // argument, before any of the checks below.
                cacheAPI(this, urlPath, content)

                //解析响应数据
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // Lazy, so the body is parsed a second time, as FixBillModel, only when the code
                // is 0 and the model is first read below.
                val resultModel by lazy { Gson().fromJson(content, FixBillModel::class.java) }

                if (responseModel == null) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_data_error) + content, true)
                    return
                }

                // The business code decides the outcome. For example, 401 reports the failure and
                // then calls onTokenLose; 500 closes the waiting layer and calls on500Error with
                // -1; any other nonzero code such as 403 is reported with the server's msg; only 0
                // goes on.
                if (responseModel.code == 401) {
                    //检测上下文
                    if (obtainContext() == null)
                        return
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, responseModel.msg, true, responseModel.code)
                    onTokenLose()
                    return
                } else if (responseModel.code == 500) {
                    //检测上下文
                    if (obtainContext() == null)
                        return
                    WaitingLayerUtils.waitingDismiss()
                    on500Error(urlPath, responseModel.msg, -1)
                    return
                } else if (responseModel.code != 0) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, responseModel.msg, true, responseModel.code)
                    return
                }

                //检测上下文
                if (obtainContext() == null)
                    return
                WaitingLayerUtils.waitingDismiss()

                // Stored before pageLoadSucceed, because the section adapters added there read
                // this field when they bind.
                mBillDetailModel = resultModel

                //有待处理的续工申请时弹窗确认
                if(mBillDetailModel!!.data!!.postponeStatus == 0){
                    // A postponeStatus of 0 shows a dialog the worker cannot dismiss by back or by
                    // tapping outside; it closes only through one of its two buttons.
                    HintDialog.Builder(activity!!, ContextCompat.getColor(activity!!, R.color.font_blue))
                            .addTitle("提示")
                            .addCancelable(false)
                            .addCanceledOnTouchOutside(false)
                            .addContent("师傅您好，您收到一笔续工订单\n总金额：¥"+mBillDetailModel!!.data!!.postponeTotalAmount+"元 天数："+mBillDetailModel!!.data!!.postponeDay+"天")
                            .addRightButton("同意") { hintDialog ->
                                operateOrderPostponeApplyAPI(mBillDetailModel!!.data!!.orderPostponeRecordsId,"1")
                                hintDialog.dismiss()
                            }
                            .addLeftButton("拒绝") { hintDialog ->
                                operateOrderPostponeApplyAPI(mBillDetailModel!!.data!!.orderPostponeRecordsId,"2")
                                hintDialog.dismiss()
                            }
                            .addCancelable(false)
                            .show()
                }
                // The page is completed whether or not the prompt is shown, so the sections fill
                // behind the dialog.
                pageLoadSucceed()


            }
            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                // A transport failure is reported as "no network" if the device is offline, and
                // otherwise as no response from the server.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_no_network), true)
                    return
                }
                onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_server_no_response), true)
            }
        })
    }

    /**
     * 续工审批接口
     */
    fun operateOrderPostponeApplyAPI(orderPostponeRecordsId: String, type:String){
        // Posts the worker's postponement decision. On success it shows the server's message and
        // closes the screen through onBackPressed, so the worker leaves the detail page whichever
        // button was chosen.
        val urlPath = "/installmasterorder/operateOrderPostponeApply"
        val sendParams = arrayOf(
                Pair("token", AccountHelper.getToken(activity)),
                Pair("type", type),
                Pair("orderPostponeRecordsId",orderPostponeRecordsId)
        )

        //对已绑定上下文检验
        val context = obtainContext()
        // Without a context nothing is sent, so the choice from the prompt is silently lost while
        // the prompt itself has already been dismissed.
        if (context == null)
            return
        WaitingLayerUtils.waitingShow(context)    //显示等待层

        //请求参数配置
        val requestParams = RequestParams()
        for (param in sendParams) {
            requestParams.put(param.first, param.second)
        }

        //请求
        HttpUtil.post(REQUEST_HOST + urlPath, requestParams, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                //响应数据为空
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_data_null), true)
                    return
                }
                Log.e(urlPath, content)

                cacheAPI(this, urlPath, content)

                //解析响应数据
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // The success message is read from this second, FixBillModel parse of the body,
                // not from responseModel.
                val resultModel by lazy { Gson().fromJson(content, FixBillModel::class.java) }

                if (responseModel == null) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_data_error) + content, true)
                    return
                }

                // Same code handling as the detail request: 401 means lost token, 500 goes to
                // on500Error, any other nonzero code is a failure, and 0 is success.
                if (responseModel.code == 401) {
                    //检测上下文
                    if (obtainContext() == null)
                        return
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, responseModel.msg, true, responseModel.code)
                    onTokenLose()
                    return
                } else if (responseModel.code == 500) {
                    //检测上下文
                    if (obtainContext() == null)
                        return
                    WaitingLayerUtils.waitingDismiss()
                    on500Error(urlPath, responseModel.msg, -1)
                    return
                } else if (responseModel.code != 0) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, responseModel.msg, true, responseModel.code)
                    return
                }

                //检测上下文
                if (obtainContext() == null)
                    return
                WaitingLayerUtils.waitingDismiss()

                // Shows resultModel.msg, which parses the body a second time just to read the
                // message.
                showMsg(resultModel.msg)

                //返回
                activity?.onBackPressed()
            }
            // Network failures are split into offline and no-response, as in the detail request.
            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_no_network), true)
                    return
                }
                onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_server_no_response), true)
            }
        })
    }

    /** 提交服务完毕 */
    private fun requestFinishedAPI(orderNo:String){
        // Posts only orderNo and token. On code 0 it shows the reply's message and backs out of
        // the screen.
        val urlPath = "/installmasterorder/orderComplete"
        val sendParams = arrayOf(
                Pair("orderNo",orderNo) ,
                Pair("token",AccountHelper.getToken(activity))
        )

        //对已绑定上下文检验
        val context = obtainContext()
        // With no context the call returns before the waiting layer is shown, so the user sees no
        // feedback at all.
        if (context == null)
            return
        WaitingLayerUtils.waitingShow(context)    //显示等待层

        //请求参数配置
        val requestParams = RequestParams()
        for (param in sendParams) {
            requestParams.put(param.first, param.second)
        }

        //请求
        HttpUtil.post(REQUEST_HOST + urlPath, requestParams, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                //响应数据为空
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_data_null), true)
                    return
                }
                Log.e(urlPath, content)

                cacheAPI(this, urlPath, content)

                //解析响应数据
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }

                // Only the generic ResponseModel is parsed here; there is no second typed parse.
                if (responseModel == null) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_data_error) + content, true)
                    return
                }

                // The 401, 500 and other nonzero codes follow the same branches as in the other
                // requests.
                if (responseModel.code == 401) {
                    //检测上下文
                    if (obtainContext() == null)
                        return
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, responseModel.msg, true, responseModel.code)
                    onTokenLose()
                    return
                } else if (responseModel.code == 500) {
                    //检测上下文
                    if (obtainContext() == null)
                        return
                    WaitingLayerUtils.waitingDismiss()
                    on500Error(urlPath, responseModel.msg, -1)
                    return
                } else if (responseModel.code != 0) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, responseModel.msg, true, responseModel.code)
                    return
                }

                //检测上下文
                if (obtainContext() == null)
                    return
                WaitingLayerUtils.waitingDismiss()

                // The toast uses the message from the single parse above.
                showMsg(responseModel.msg)

                //返回
                activity?.onBackPressed()
            }
            // Offline and server-silent failures get different messages.
            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_no_network), true)
                    return
                }
                onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_server_no_response), true)
            }
        })
    }

    /** 提交验收条件 */
    private fun requestAcceptanceAPI(orderNo: String, imageList:Array<String>, adv:String){
        // Sends the acceptance photos and the worker's advice for the current bill. The image
        // array is sent as one string built by StringHelper.array2String with a comma separator.
        val urlPath = "/installmasterorder/orderAcceptance"
        val sendParams = arrayOf(
                Pair("token",AccountHelper.getToken(activity)),
                Pair("orderNo",orderNo) ,
                Pair("masterComplaintAdvice", adv),
                Pair("imageList", StringHelper.array2String(imageList,","))
        )

        //对已绑定上下文检验
        val context = obtainContext()
        // The dialog is already dismissed when this runs, so a missing context drops the
        // submission without any message.
        if (context == null)
            return
        WaitingLayerUtils.waitingShow(context)    //显示等待层

        //请求参数配置
        val requestParams = RequestParams()
        for (param in sendParams) {
            requestParams.put(param.first, param.second)
        }

        //请求
        HttpUtil.post(REQUEST_HOST + urlPath, requestParams, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                //响应数据为空
                if (content == null || content.isEmpty()) {
                    // An empty body is reported as a data failure, and the screen stays open so
                    // the worker can submit again.
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_data_null), true)
                    return
                }
                Log.e(urlPath, content)

                cacheAPI(this, urlPath, content)

                //解析响应数据
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }

                if (responseModel == null) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_data_error) + content, true)
                    return
                }

                // 401 clears the session through onTokenLose; 500 and other nonzero codes keep the
                // user on this screen with an error.
                if (responseModel.code == 401) {
                    //检测上下文
                    if (obtainContext() == null)
                        return
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, responseModel.msg, true, responseModel.code)
                    onTokenLose()
                    return
                } else if (responseModel.code == 500) {
                    //检测上下文
                    if (obtainContext() == null)
                        return
                    WaitingLayerUtils.waitingDismiss()
                    on500Error(urlPath, responseModel.msg, -1)
                    return
                } else if (responseModel.code != 0) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, responseModel.msg, true, responseModel.code)
                    return
                }

                //检测上下文
                if (obtainContext() == null)
                    return
                WaitingLayerUtils.waitingDismiss()

                // The message is the server's own, from the parsed reply.
                showMsg(responseModel.msg)

                //返回
                activity?.onBackPressed()
            }
            // On failure the screen stays open so the acceptance can be submitted again.
            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_no_network), true)
                    return
                }
                onRequestFailedLoading(this@BillInServiceFragment, urlPath, context.getString(R.string.str_server_no_response), true)
            }
        })
    }

}
