/*
 * Shows the details of a repair order awaiting acceptance and submits the acceptance: one to five
 * after-work photos and an optional complaint or advice text. initData reads the order id and type
 * that newInstance stored, and bindData sets up the toolbar, the list and pull-to-refresh before
 * calling refreshPage. refreshPage requests the detail, and a reply with code 0 stores the model
 * and adds four list sections. Photos come from TakePictureManager: onActivityResult hands it the
 * result, and its callback adds a path through bindImagePath. The image section, those callbacks
 * and the submit step share mPicPaths, mImageViews and mCloseViews, and defineBill uploads the
 * photos before posting the acceptance.
 */
package com.quaritix.gphfix.main.bill.detail.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.GPHDelegateAdapter
import com.quaritix.gphfix.base.IMultipleStatusPage
import com.quaritix.gphfix.im.IMChatActivity
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.model.FixBillModel
import com.quaritix.gphfix.utils.BindHelper
import com.quaritix.gphfix.utils.PicUploadHelper
import com.quaritix.gphfix.utils.SystemHelper
import com.quaritix.gphfix.utils.TakePictureManager
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.imgview.ImageBrowseIntent
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.StringHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.guoqi.actionsheet.ActionSheet
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import java.io.File

/**
 * 工单详情（待验收）
 */
class BillAcceptanceFragment : BaseFragment(), IMultipleStatusPage {

    /**
     * The view types are passed to the section adapters, and bindData caps the recycled view pool
     * at one view per type.
     */
    companion object {

        const val REQUEST_CODE_CAMERA = 16

        const val REQUEST_CODE_LOCAL = 17

        /** 详情 */
        private const val VIEW_TYPE_DETAIL = 16
        /** 图片 */
        private const val VIEW_TYPE_IMG = 17
        /** 联系人 */
        private const val VIEW_TYPE_CONTACT = 18
        /** 投诉建议 */
        private const val VIEW_TYPE_ADVISE = 19

        /**
         * Stores id under "billId" and billType under "billType", the keys initData reads back.
         */
        fun newInstance(id: String, billType: String): BaseFragment = BillAcceptanceFragment().apply {
            arguments = Bundle().apply {
                putString("billId", id)
                putString("billType", billType)
            }
        }
    }

    /**
     * Sent as orderNo by both requests. It stays empty until initData runs, and a missing argument
     * also leaves it empty.
     */
    private var mBillId = ""

    /**
     * Copied onto the detail data's type field just before BindHelper binds the detail section.
     */
    private var mBillType = ""

    /**
     * Null until the detail request returns code 0. The detail and contact sections skip binding
     * while it is null, and the image and advice sections do not read it.
     */
    var mBillDetailModel: FixBillModel? = null

    private var mDelegateAdapter: DelegateAdapter? = null

    /**
     * A new manager replaces this one on each camera or album action, so onActivityResult and
     * permission results always go to the manager of the latest action.
     */
    private var takePictureManager: TakePictureManager? = null

    /**
     * With no arguments the page is left at once. Missing keys fall back to "".
     */
    override fun initData() {
        arguments ?: run {
            activity?.onBackPressed()
            return
        }
        mBillId = arguments?.getString("billId", "") ?: ""
        mBillType = arguments?.getString("billType", "") ?: ""
    }

    /**
     * The list must be set up before refreshPage runs at the end, because refreshPage clears
     * mDelegateAdapter and onPageLoaded adds sections to it.
     */
    override fun bindData() {
        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "待验收"
        requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).text = "确 定"
        requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).onClick {
            defineBill()
        }
        // Without an activity the method stops here, so the list, pull-to-refresh and the first
        // load are never set up.
        activity ?: return
        val layoutManager = VirtualLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).layoutManager = layoutManager
        // A shared pool with a cap of one per view type, since each section adapter is given a
        // count of 1.
        val viewPool = RecyclerView.RecycledViewPool()
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).recycledViewPool = viewPool
        viewPool.setMaxRecycledViews(VIEW_TYPE_DETAIL, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_IMG, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_CONTACT, 1)
        viewPool.setMaxRecycledViews(VIEW_TYPE_ADVISE, 1)
        mDelegateAdapter = DelegateAdapter(layoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_bill_detail).adapter = mDelegateAdapter
        // Pulling to refresh repeats the whole load: clear, request, rebuild all sections.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).setOnRefreshListener {
            refreshPage()
        }
        refreshPage()
    }

    /**
     * The submit button is hidden until onPageLoaded shows it again, so it cannot be pressed while
     * data is reloading or after a failed load.
     */
    override fun refreshPage() {
        requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).visibility = View.GONE
        // With no network the current sections stay on screen, because the adapter is cleared only
        // after this check passes.
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }
        // Clearing is needed because onPageLoaded appends four new section adapters on every
        // successful load. Without it each refresh would add the sections again.
        mDelegateAdapter?.clear()
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).setNoMoreData(false)
        loadPage()
    }

    /**
     * A null or empty message shows nothing. Either way the refresh indicator ends in its failed
     * state.
     */
    override fun pageLoadFailed(errorMsg: String?) {
        if (errorMsg != null && errorMsg.isNotEmpty()) {
            showMsg(errorMsg)
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).finishRefresh(false)
    }

    /**
     * Ends the refresh as successful and then builds the sections from mBillDetailModel.
     */
    override fun pageLoadSucceed() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).finishRefresh(true)
        onPageLoaded()
    }

    /**
     * Failures reported here from either request end in pageLoadFailed, which shows the message
     * and stops the refresh.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        pageLoadFailed(msg)
    }

    private fun loadPage() {
        requestBillDetailAPI(mBillId)
    }

    /**
     * The order of these calls sets the on-screen order: detail, contact, photos, advice. The
     * submit button is shown only once all four are added.
     */
    private fun onPageLoaded() {
        bindDetailView()
        bindContactView()
        bindImgView()
        bindAdviseView()
        requireView().findViewById<TextView>(R.id.tv_bill_detail_submit).visibility = View.VISIBLE
    }

    /**
     * The adapter only reads mBillDetailModel when it binds, so a later refresh that replaces the
     * model shows new data on the next bind.
     */
    private fun bindDetailView() {
        val detailViewAdapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_detail,
            1,
            VIEW_TYPE_DETAIL
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // While no detail has been loaded, the holder stays as inflated.
                val model = mBillDetailModel?.data ?: return
                model.type = mBillType
                BindHelper.bindBillDetail(holder, model)
            }
        }
        mDelegateAdapter?.addAdapter(detailViewAdapter)
    }

    /**
     * Builds the photo section with five fixed slots. The tap and delete handlers in it read
     * mPicPaths when they fire, not when they are bound.
     */
    private fun bindImgView() {
        val farAdapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_pic,
            1,
            VIEW_TYPE_IMG
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                holder.itemView.findViewById<TextView>(R.id.tv_bill_pic_title).text =
                    "施工后效果图"
                val imgFar1 =
                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_pic_img1)
                val imgFar2 =
                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_pic_img2)
                val imgFar3 =
                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_pic_img3)
                val imgFar4 =
                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_pic_img4)
                val imgFar5 =
                    holder.itemView.findViewById<ImageView>(R.id.iv_bill_pic_img5)
                // The arrays are rebuilt on every bind, so updateImgList and bindImagePath always
                // act on the views of the holder that is currently bound, and the bind ends by
                // painting the stored paths onto them.
                mImageViews = arrayOf(
                    imgFar1,
                    imgFar2,
                    imgFar3,
                    imgFar4,
                    imgFar5
                )
                // A tap on an empty slot opens the album-or-camera sheet, and a tap on a filled
                // slot browses all paths starting at that index. For example, with two paths,
                // slots 0 and 1 open the browser and slots 2 to 4 open the sheet.
                mImageViews.forEachIndexed { index, imageView ->
                    imageView.onClick {
                        if (index > mPicPaths.size - 1) {
                            ActionSheet.showSheet(activity,
                                object : ActionSheet.OnActionSheetSelected {
                                    override fun onClick(code: Int) {
                                        if (code == ActionSheet.CHOOSE_PICTURE) {
                                            selectPic()
                                        } else if (code == ActionSheet.TAKE_PICTURE) {
                                            takePhoto()
                                        }
                                    }
                                },
                                null)
                        } else {
                            ImageBrowseIntent.showUrlImageBrowse(activity, mPicPaths, index)
                        }
                    }
                }
                val deleteFar1 =
                    holder.itemView.findViewById<ImageView>(R.id.tv_publish_fix_delete_img1)
                val deleteFar2 =
                    holder.itemView.findViewById<ImageView>(R.id.tv_publish_fix_delete_img2)
                val deleteFar3 =
                    holder.itemView.findViewById<ImageView>(R.id.tv_publish_fix_delete_img3)
                val deleteFar4 =
                    holder.itemView.findViewById<ImageView>(R.id.tv_publish_fix_delete_img4)
                val deleteFar5 =
                    holder.itemView.findViewById<ImageView>(R.id.tv_publish_fix_delete_img5)
                mCloseViews = arrayOf(
                    deleteFar1,
                    deleteFar2,
                    deleteFar3,
                    deleteFar4, deleteFar5
                )
                // Delete buttons are shown only on filled slots by updateImgList, so index points
                // at an existing path when tapped.
                mCloseViews.forEachIndexed { index, closeView ->
                    closeView.onClick {
                        removePicPathAt(index)
                    }
                }
                updateImgList()
            }
        }
        mDelegateAdapter?.addAdapter(farAdapter)
    }

    /**
     * The chat button checks the network before starting IMChatActivity with the user ids and
     * nickname from the detail data. The call button passes data.contact to
     * SystemHelper.callPhone.
     */
    private fun bindContactView() {
        val contactAdapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_contacts,
            1,
            VIEW_TYPE_CONTACT
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val data = mBillDetailModel?.data ?: return
                BindHelper.bindContact(holder, data)
                // The listeners capture the data of this bind, so they act on the model that was
                // loaded when the section was last bound.
                holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_chat).onClick {
                    if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                        showMsg(resources.getString(R.string.str_no_network))
                        return@onClick
                    }
                    requireActivity().startActivity<IMChatActivity>(
                        "userId" to data.tencentUserID,
                        "report_userId" to data.userId,
                        "imNickName" to data.nickName
                    )
                }
                holder.itemView.findViewById<ImageView>(R.id.iv_bill_contacts_call).onClick {
                    SystemHelper.callPhone(activity!!, data.contact)
                }
            }
        }
        mDelegateAdapter?.addAdapter(contactAdapter)
    }

    /**
     * Shows the editable input and hides the read-only text. A watcher copies the input into mAdv
     * on each change.
     */
    private fun bindAdviseView() {
        val adviseAdapter = object : GPHDelegateAdapter(
            activity,
            LinearLayoutHelper(),
            R.layout.item_bill_advise,
            1,
            VIEW_TYPE_ADVISE
        ) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_title).text = "投诉建议（非必填）"
                holder.itemView.findViewById<EditText>(R.id.et_bill_advise_input).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_bill_advise_content).visibility =
                    View.GONE
                holder.itemView.findViewById<EditText>(R.id.et_bill_advise_input)
                    .addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(editable: Editable?) {
                            // A null editable is stored as "", so mAdv is never null when sent.
                            mAdv = editable?.toString() ?: ""
                        }

                        override fun beforeTextChanged(
                            text: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {

                        }

                        override fun onTextChanged(
                            text: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {

                        }

                    })
            }
        }
        mDelegateAdapter?.addAdapter(adviseAdapter)
    }

    /**
     * Sent as masterComplaintAdvice. It stays "" if nothing is typed, because the field is marked
     * as optional.
     */
    var mAdv = ""

    /**
     * Empty until the photo section is first bound, then the five slot views of the bound holder.
     */
    var mImageViews: Array<ImageView> = arrayOf()

    /**
     * Matches mImageViews by index: the delete button at index i belongs to photo slot i.
     */
    var mCloseViews: Array<ImageView> = arrayOf()

    /**
     * Local file paths in slot order. Path i is shown in slot i, and bindImagePath keeps the count
     * within the number of slots.
     */
    var mPicPaths = arrayListOf<String>()

    /**
     * Needs at least one photo. PicUploadHelper uploads the local files first, and only on success
     * is the acceptance request sent with the returned URLs. On failure its message is shown and
     * nothing is sent.
     */
    private fun defineBill() {
        if (mPicPaths.isEmpty()) {
            showMsg("请上传至少一张施工图")
            return
        }
        PicUploadHelper.upload(activity!!, mPicPaths) { success, errorMsg, urlPicList ->
            if (success) {
                requestAcceptanceAPI(mBillId, urlPicList, mAdv)
            } else {
                showMsg(errorMsg)
            }
        }
    }

    /**
     * Starts the camera through a new TakePictureManager. The result comes back through
     * onActivityResult, and the successful callback runs on the UI thread, dismisses the waiting
     * layer, and adds the path only if the fragment is still attached.
     */
    fun takePhoto() {
        takePictureManager = TakePictureManager(this)
        takePictureManager?.setTailor(1, 1, 800, 800, false)
        takePictureManager?.startTakeWayByCarema()
        takePictureManager?.setTakePictureCallBackListener(object :
            TakePictureManager.takePictureCallBackListener {
            override fun successful(isTailor: Boolean, outFile: File, filePath: Uri) {
                requireActivity().runOnUiThread {
                    WaitingLayerUtils.waitingDismiss()
                    if (!isAdded) {
                        return@runOnUiThread
                    }
                    val path = outFile.toString()
                    Log.e("tagge", path)
                    bindImagePath(path)
                }
            }

            override fun failed(errorCode: Int, deniedPermissions: List<String>) {
                requireActivity().runOnUiThread {
                    WaitingLayerUtils.waitingDismiss()
                    // Any camera failure, including denied permissions, only dismisses the waiting
                    // layer and shows this message.
                    showMsg("无法打开相机！")
                }
            }
        })
    }

    /**
     * Same flow as takePhoto, but the image is picked from the album.
     */
    fun selectPic() {
        takePictureManager = TakePictureManager(this)
        takePictureManager?.setTailor(1, 1, 800, 800, false)
        takePictureManager?.startTakeWayByAlbum()
        takePictureManager?.setTakePictureCallBackListener(object :
            TakePictureManager.takePictureCallBackListener {
            override fun successful(isTailor: Boolean, outFile: File, filePath: Uri) {
                requireActivity().runOnUiThread {
                    WaitingLayerUtils.waitingDismiss()
                    if (!isAdded) {
                        return@runOnUiThread
                    }
                    val path = outFile.toString()
                    Log.e("tagge", path)
                    bindImagePath(path)
                }
            }

            override fun failed(errorCode: Int, deniedPermissions: List<String>) {
                requireActivity().runOnUiThread {
                    WaitingLayerUtils.waitingDismiss()
                    showMsg("无法打开相册！")
                }
            }
        })
    }

    /**
     * A cancelled or failed result is ignored and shows no waiting layer. An OK result shows the
     * layer and lets the manager process the result on a background thread, and its callbacks
     * dismiss the layer on the UI thread.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) {
            return
        }
        WaitingLayerUtils.waitingShow(activity!!)

        doAsync {
            takePictureManager?.attachToActivityForResult(requestCode, resultCode, data)
        }
    }

    /**
     * Forwarded so the manager can carry on after the user answers its permission request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        takePictureManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Later paths shift down one slot. For example, deleting index 1 from [a, b, c] leaves [a, c],
     * and updateImgList resets slot 2 to the placeholder.
     */
    fun removePicPathAt(index: Int) {
        mPicPaths.removeAt(index)
        updateImgList()
    }

    /**
     * While there are fewer paths than slots, the new path is appended. When all five slots are
     * full, it replaces the last one: with 5 paths, a new photo overwrites index 4 and the count
     * stays 5.
     */
    fun bindImagePath(path: String) {
        val picIndex = mPicPaths.size
        if (picIndex >= mImageViews.size) {
            mPicPaths[mImageViews.lastIndex] = path
        } else {
            mPicPaths.add(path)
        }
        updateImgList()
    }

    /**
     * First resets every slot to the placeholder with its delete button hidden, then fills one
     * slot per path. This reset is what clears slots left over after a removal.
     */
    private fun updateImgList() {
        mCloseViews.forEachIndexed { index, imageView ->
            imageView.visibility = View.GONE
            mImageViews[index].imageResource = R.drawable.img_bill_pic

        }
        mPicPaths.forEachIndexed { picIndex, picPath ->
            mCloseViews[picIndex].visibility = View.VISIBLE
            // If the fragment has lost its activity, no image is loaded and the remaining delete
            // buttons stay hidden.
            activity ?: return
            Glide.with(activity!!).load(picPath).into(mImageViews[picIndex])
        }
    }

    /**
     * 工单详情接口[installmasterorder/detail]
     */
    private fun requestBillDetailAPI(orderNo: String) {
        // The same two values, token and order number, are sent as form parameters of the POST.
        val params = arrayListOf(
            "token" to AccountHelper.getToken(activity),
            "orderNo" to orderNo
        )
        // With no context there is no request and no waiting layer, so pageLoadFailed is never
        // called and the refresh indicator is left as it is.
        val context = obtainContext() ?: return
        WaitingLayerUtils.waitingShow(context)
        val requestParams = RequestParams()
        params.forEach {
            requestParams.put(it.first, it.second)
        }
        val url = "/installmasterorder/detail"
        val isShowWaiting = true
        HttpUtil.post(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                // A missing or empty body is reported as a data-null failure through
                // onRequestFailedLoading.
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(
                        this@BillAcceptanceFragment,
                        url,
                        context.getString(R.string.str_data_null),
                        isShowWaiting
                    )
                    return
                }
                Log.e(url, content)
                cacheAPI(this, url, content)
                // The same body is parsed twice: as ResponseModel for code and msg, and as
                // FixBillModel for the detail data that is kept on success.
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // Lazy, so the detail model is parsed only in the code 0 branch, where it is
                // stored.
                val billModel by
                    lazy { Gson().fromJson(content, FixBillModel::class.java) }
                if (responseModel == null) {
                    onRequestFailedLoading(
                        this@BillAcceptanceFragment,
                        url,
                        context.getString(R.string.str_data_error) + content,
                        isShowWaiting
                    )
                    return
                }
                // 401 reports the failure and then calls onTokenLose. 500 dismisses the waiting
                // layer and calls on500Error. 0 dismisses the layer, stores the model and builds
                // the page. Any other code is reported as a failure with that code.
                when (responseModel.code) {
                    401 -> {
                        // The branches check the context again, because the fragment may have been
                        // detached while the request was running.
                        obtainContext() ?: return
                        onRequestFailedLoading(
                            this@BillAcceptanceFragment,
                            url,
                            responseModel.msg,
                            isShowWaiting,
                            responseModel.code
                        )
                        onTokenLose()
                    }
                    500 -> {
                        obtainContext() ?: return
                        if (isShowWaiting) {
                            WaitingLayerUtils.waitingDismiss()
                        }
                        on500Error(url, responseModel.msg, -1)
                    }
                    0 -> {
                        obtainContext() ?: return
                        if (isShowWaiting) {
                            WaitingLayerUtils.waitingDismiss()
                        }
                        mBillDetailModel = billModel
                        pageLoadSucceed()
                    }
                    else -> onRequestFailedLoading(
                        this@BillAcceptanceFragment,
                        url,
                        responseModel.msg,
                        isShowWaiting,
                        responseModel.code
                    )
                }
            }

            // Tells a lost connection apart from a server that did not answer, using the network
            // state at the time of failure.
            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(
                        this@BillAcceptanceFragment,
                        url,
                        context.getString(R.string.str_no_network),
                        isShowWaiting
                    )
                    return
                }
                onRequestFailedLoading(
                    this@BillAcceptanceFragment,
                    url,
                    context.getString(R.string.str_server_no_response),
                    isShowWaiting
                )
            }
        })
    }


    /**
     * 工单验收信息[installmasterorder/orderAcceptance]
     */
    private fun requestAcceptanceAPI(orderNo: String, imageList: Array<String>, adv: String) {
        // imageList holds the uploaded URLs, joined into one value by StringHelper.array2String
        // with "," as the separator. masterComplaintAdvice is sent even when empty.
        val params = arrayListOf(
            "token" to AccountHelper.getToken(activity),
            "orderNo" to orderNo,
            "masterComplaintAdvice" to adv,
            "imageList" to StringHelper.array2String(imageList, ",")
        )
        // As in the detail request, no context means nothing is sent.
        val context = obtainContext() ?: return
        WaitingLayerUtils.waitingShow(context)
        val requestParams = RequestParams()
        params.forEach {
            requestParams.put(it.first, it.second)
        }
        val url = "/installmasterorder/orderAcceptance"
        val isShowWaiting = true
        HttpUtil.post(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {

            // Parsed the same way as the detail reply, except that code 0 carries no data to keep:
            // success shows the server message and leaves the page.
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (content == null || content.isEmpty()) {
                    onRequestFailedLoading(
                        this@BillAcceptanceFragment,
                        url,
                        context.getString(R.string.str_data_null),
                        isShowWaiting
                    )
                    return
                }
                Log.e(url, content)
                cacheAPI(this, url, content)
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                if (responseModel == null) {
                    onRequestFailedLoading(
                        this@BillAcceptanceFragment,
                        url,
                        context.getString(R.string.str_data_error) + content,
                        isShowWaiting
                    )
                    return
                }
                when (responseModel.code) {
                    401 -> {
                        obtainContext() ?: return
                        onRequestFailedLoading(
                            this@BillAcceptanceFragment,
                            url,
                            responseModel.msg,
                            isShowWaiting,
                            responseModel.code
                        )
                        onTokenLose()
                    }
                    500 -> {
                        obtainContext() ?: return
                        if (isShowWaiting) {
                            WaitingLayerUtils.waitingDismiss()
                        }
                        on500Error(url, responseModel.msg, -1)
                    }
                    0 -> {
                        obtainContext() ?: return
                        if (isShowWaiting) {
                            WaitingLayerUtils.waitingDismiss()
                        }
                        showMsg(responseModel.msg)
                        // Going back after a successful submit means the page is not shown again
                        // with photos that were already submitted.
                        activity?.onBackPressed()
                    }
                    else -> onRequestFailedLoading(
                        this@BillAcceptanceFragment,
                        url,
                        responseModel.msg,
                        isShowWaiting,
                        responseModel.code
                    )
                }
            }

            // The same split between no network and no server response as in the detail request.
            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(
                        this@BillAcceptanceFragment,
                        url,
                        context.getString(R.string.str_no_network),
                        isShowWaiting
                    )
                    return
                }
                onRequestFailedLoading(
                    this@BillAcceptanceFragment,
                    url,
                    context.getString(R.string.str_server_no_response),
                    isShowWaiting
                )
            }
        })
    }

    /**
     * The layout must contain the toolbar views, rv_bill_detail, srl_bill_detail and
     * tv_bill_detail_submit that bindData and refreshPage look up.
     */
    override fun bindLayoutRes() = R.layout.fragment_bill_detail

}
