/*
 * Shows one repair order waiting for acceptance as a scrolling list of four single-view sections:
 * order details, contact, after-work photos and complaint advice. initData reads the order id and
 * type from the arguments, and bindData sets up the toolbar, list and pull-to-refresh before
 * calling refreshPage. refreshPage checks the network, clears the sections and posts the detail
 * request. A successful response is stored in mBillDetailModel, then pageLoadSucceed ends the
 * refresh and adds the section adapters, which read that shared model whenever they bind. Failures
 * reported through onRequestFailed end up in pageLoadFailed.
 */
package com.quaritix.gphfix.main.bill.detail.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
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
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

//维修验收的订单
class BillAcceptanceNewFragment : BaseFragment(), IMultipleStatusPage {

    companion object {
        /**
         * TAG serves as the request path appended to REQUEST_HOST, the log tag, the cacheAPI key
         * and the url passed to the failure handlers.
         */
        private const val TAG = "/installmasterorder/detail"
        /**
         * Each section adapter gets its own view type, so the shared recycled view pool can be
         * capped per section in bindData.
         */
        private const val VIEW_TYPE_DETAIL = 16
        private const val VIEW_TYPE_IMG = 17
        private const val VIEW_TYPE_CONTACT = 18
        private const val VIEW_TYPE_ADVISE = 19

        /**
         * The keys "billId" and "billType" must match the ones initData reads back.
         */
        fun newInstance(id: String, billType: String): BaseFragment {
            val fragment = BillAcceptanceNewFragment()
            val argument = Bundle()
            argument.putString("billId", id)
            argument.putString("billType", billType)
            fragment.arguments = argument
            return fragment
        }
    }

    private var mDelegateAdapter: DelegateAdapter? = null
    private var mBillId: String = ""
    /**
     * Stays null until a response with code 0 arrives, and every section binder returns early
     * while it is null.
     */
    var mBillDetailModel: FixBillModel? = null
    /**
     * Sent as the "type" request parameter, and also written into the model's type before the
     * detail section renders.
     */
    var mBillType = ""

    override fun bindLayoutRes(): Int {
        return R.layout.fragment_bill_detail
    }

    override fun initData() {
        // With no arguments there is no order to load, so the fragment leaves instead of
        // requesting with an empty id.
        if (arguments == null) {
            activity?.onBackPressed()
            return
        }
        mBillId = arguments!!.getString("billId", "")
        mBillType = arguments!!.getString("billType", "")
    }

    override fun bindData() {
        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "待验收"

        //添加RecyclerView的Adapter
        val context = activity ?: return
        // The delegate adapter built below is tied to this same VirtualLayoutManager, so the two
        // must be created together.
        val layoutManager = VirtualLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).layoutManager = layoutManager
        val viewPool = RecyclerView.RecycledViewPool()
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail)
                .setRecycledViewPool(viewPool)
        // Caps the pool at one recycled view for each of the four section types.
        viewPool.setMaxRecycledViews(VIEW_TYPE_DETAIL, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_IMG, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_CONTACT, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_ADVISE, 1)

        mDelegateAdapter = DelegateAdapter(layoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).adapter = mDelegateAdapter

        //设置刷新控件
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).setOnRefreshListener {
            refreshPage()
        }

        //加载数据
        refreshPage()
    }

    override fun refreshPage() {
        // When offline it fails at once and does not clear the sections, so the last loaded order
        // stays on screen while the refresh indicator stops with a failure.
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }

        //移除所有数据
        mDelegateAdapter?.clear()

        //设置控件状态
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).setNoMoreData(false)

        //加载页面
        loadPage()
    }

    override fun pageLoadFailed(errorMsg: String?) {
        // A null or empty message only ends the refresh without showing a toast.
        if (errorMsg != null && errorMsg.isNotEmpty()) {
            showMsg(errorMsg)
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).finishRefresh(false)
    }

    override fun pageLoadSucceed() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).finishRefresh(true)
        // The refresh finishes first, then the sections are added in the order detail, contact,
        // images, advice, which is their order on screen.
        onPageLoaded()
    }

    /**
     * Every failure routed here ends the same way, and msg may be null, in which case nothing is
     * shown.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    private fun loadPage() {
        requestBillDetailAPI(mBillId)
    }

    private fun onPageLoaded() {
        //绑定详细信息
        bindDetailView()
        //绑定电话信息
        bindContactView()
        //绑定图片信息
        bindImgView()
        //绑定建议和投诉信息
        bindAdviseView()
    }

    private fun bindAdviseView() {
        // Shows the stored advice read-only: the input box is hidden and the text view is shown,
        // with an empty string when the model or the field is null.
        val adapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_advise, 1, VIEW_TYPE_ADVISE) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_title).text = "投诉建议"
                holder.itemView.findViewById<EditText>(R.id.et_bill_advise_input).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_content).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_content).text = mBillDetailModel?.data?.masterComplaintAdvice
                        ?: ""
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
    }

    //绑定图片
    private fun bindImgView() {
        val adapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_pic, 1, VIEW_TYPE_IMG) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // When the model or the image list is null, the binder returns before the title is
                // set, so the section keeps its inflated layout as is.
                val data = mBillDetailModel?.data ?: return
                val listImgs = data.afterConstructionImg ?: return
                //绑定图片
                BindHelper.bindImgs(activity, holder, listImgs)

                holder.itemView.findViewById<TextView>(R.id.tv_bill_pic_title).text = "施工后效果图"
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
    }

    //绑定联系人信息
    private fun bindContactView() {
        val adapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_contacts, 1, VIEW_TYPE_CONTACT) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val data = mBillDetailModel?.data ?: return
                //绑定视图
                BindHelper.bindContact(holder, data)

                // The chat target ids and nickname are passed as extras to IMChatActivity, and the
                // network is checked at click time, not at bind time.
                holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_chat).onClick {
                    val chatParams = arrayOf(
                            "userId" to data.tencentUserID,
                            "report_userId" to data.userId,
                            "imNickName" to data.nickName
                    )
                    if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                        showMsg(resources.getString(R.string.str_no_network))
                    } else {
                        AnkoInternals.internalStartActivity(requireActivity(), IMChatActivity::class.java, chatParams)
                    }
                }
                holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_call).onClick {
                    // Dials the order's contact value through SystemHelper, with no network check.
                    SystemHelper.callPhone(activity!!, data.contact)
                }
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
    }

    //绑定账单详细信息
    private fun bindDetailView() {
        val adapter = object : GPHDelegateAdapter(activity, LinearLayoutHelper(), R.layout.item_bill_detail, 1, VIEW_TYPE_DETAIL) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val data = mBillDetailModel?.data ?: return
                // The fragment's bill type replaces whatever type the response carried, so the
                // detail view always shows the type the fragment was opened with.
                data.type = mBillType
                //绑定详细信息
                BindHelper.bindBillDetail(holder, data)

                holder.itemView.findViewById<ImageView>(R.id.iv_bill_detail_location).onClick {
                    // Opens a map dialog at the order's longitude and latitude.
                    MapDialog.Builder(activity!!, data.longitude, data.latitude).create().show()
                }
            }
        }
        mDelegateAdapter?.addAdapter(adapter)
    }

    //获取账单详细信息
    private fun requestBillDetailAPI(orderNo: String) {
        //请求参数
        val params = arrayOf(
                "token" to AccountHelper.getToken(activity),
                "orderNo" to orderNo,
                "type" to mBillType
        )

        //显示等待动画
        val context = obtainContext() ?: return
        // On the success path the waiting layer is dismissed only after the code check; the 500
        // branch dismisses it itself.
        WaitingLayerUtils.waitingShow(context)

        val requestParams = RequestParams()
        // All three pairs are copied into the form body in order, so the token, order number and
        // type are sent as plain form fields.
        for (pair in params) {
            requestParams.put(pair.first, pair.second)
        }

        //发起请求
        HttpUtil.post(REQUEST_HOST + TAG, requestParams, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, response: String?) {
                super.onSuccess(statusCode, response)
                // A null or empty body is reported as a data-null failure before any logging,
                // caching or parsing.
                if (response.isNullOrEmpty()) {
                    this@BillAcceptanceNewFragment.onRequestFailedLoading(TAG, context.getString(R.string.str_data_null), true)
                    return
                }
                Log.e(TAG, response)
                // The raw body is cached under TAG before its code is checked, so error responses
                // are cached as well.
                cacheAPI(TAG, response)

                //对数据进行解析
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // Lazy, so the full FixBillModel is parsed only when it is read at the assignment
                // below. That happens only after code 0 and a live context, so error responses are
                // parsed once, as ResponseModel only.
                val billModel by lazy { Gson().fromJson(response, FixBillModel::class.java) }

                //判断数据是否合法
                if (responseModel == null) {
                    this@BillAcceptanceNewFragment.onRequestFailedLoading(TAG, context.getString(R.string.str_data_error) + response, true)
                    return
                }

                //判断特殊状态码
                when {
                    // For example, code 401 reports the failure with its code and then calls
                    // onTokenLose, code 500 dismisses the waiting layer and calls on500Error with
                    // -1, any other non-zero code such as 3 is a plain failure, and only 0 falls
                    // through to success. The obtainContext checks stop handling once the fragment
                    // has lost its context.
                    responseModel.code == 401 -> {
                        obtainContext() ?: return
                        this@BillAcceptanceNewFragment.onRequestFailedLoading(TAG, responseModel.msg, true, responseModel.code)
                        onTokenLose()
                        return
                    }
                    responseModel.code == 500 -> {
                        obtainContext() ?: return
                        WaitingLayerUtils.waitingDismiss()
                        on500Error(TAG, responseModel.msg, -1)
                        return
                    }
                    responseModel.code != 0 -> {
                        this@BillAcceptanceNewFragment.onRequestFailedLoading(TAG, responseModel.msg, true, responseModel.code)
                        return
                    }
                }

                //判断当前界面发生改变
                obtainContext() ?: return
                // Reached only for code 0 while the fragment still has a context.
                WaitingLayerUtils.waitingDismiss()

                //返回数据
                mBillDetailModel = billModel
                // The sections built here bind against the model just stored, into the adapter
                // that refreshPage cleared.
                pageLoadSucceed()
            }

            override fun onFailure(throwable: Throwable, content: String?) {
                super.onFailure(throwable, content)
                // The message is picked by checking the network again when the failure happens: if
                // the device is offline it is the no-network message, otherwise the
                // server-no-response message.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    this@BillAcceptanceNewFragment.onRequestFailedLoading(TAG, context.getString(R.string.str_no_network), true)
                } else {
                    this@BillAcceptanceNewFragment.onRequestFailedLoading(TAG, context.getString(R.string.str_server_no_response), true)
                }
            }
        })
    }

}
