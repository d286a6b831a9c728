/*
 * Hosts a one-to-one chat screen. onCreate picks the peer from the intent extras: a mart id looked
 * up on the server, a serialized ChatInfo, or a user id with a nickname. Every path ends in
 * initChat, which sets up the chat layout and puts a report button in the title bar. Tapping
 * report fetches the report reasons, showReportDialog lists them, and the chosen reason is posted
 * with mReportUserId; each path assigns that field before initChat runs. Storage, audio and camera
 * permissions are requested on each creation unless the PERMISSIONS_DENIED preference holds "1".
 * The three request methods share one reply flow in which only code 0 reaches the success step.
 */
package com.quaritix.gphfix.im

import android.Manifest
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.model.MartInfoModel
import com.quaritix.gphfix.model.ReportReasonModel
import com.quaritix.gphfix.model.UserInfoModel
import com.quaritix.gphfix.utils.SystemHelper
import com.quaritix.gphfix.widget.ReportDialog
import com.quaritix.reslib.R as ResR
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.quaritix.reslib.widget.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.tencent.imsdk.TIMConversationType
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import com.tencent.qcloud.tim.uikit.modules.chat.layout.input.InputLayout
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo
import kotlinx.android.synthetic.main.activity_im_chat.*

class IMChatActivity : BaseActivity() {

    // Empty when the martId extra is missing. Only a non-empty value starts the server lookup, and
    // nothing reads the field after onCreate.
    private lateinit var mMartId: String
    // From the report_userId extra, or the peer's IM account for a chat opened from the
    // conversation list or with a mart id; read when a report reason is picked in showReportDialog.
    private lateinit var mReportUserId: String
    // Assigned in initChat from the chat layout and used nowhere before that.
    private lateinit var mTitleBar: TitleBarLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_im_chat)

        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)

        verifyIMLogin()

        // The preference defaults to "0", so the first launch and any launch after a grant both
        // ask for permissions. Only a "1", written when the user taps close in a permission
        // dialog, stops the request.
        if (SharedPreferencesUtils.getParam(this, PERMISSIONS_DENIED, "0").toString() == "0") {
            requestSplashPermissions()
        }

        // A non-empty martId takes priority over every other extra. The chat is built only after
        // requestMartInfoAPI succeeds and calls bindMartView, so if that request fails no chat is
        // set up and the activity stays open.
        mMartId = intent.getStringExtra("martId") ?: ""

        if (mMartId.isNotEmpty()) {
            requestMartInfoAPI(mMartId)
        } else {
            // A missing extra gives null here and falls through to the userId path.
            val chatInfo = intent.getSerializableExtra(Constants.CHAT_INFO) as ChatInfo?
            if (chatInfo != null) {
                mReportUserId = chatInfo.id ?: ""
                initChat(chatInfo)
            } else {
                // On this path the report target comes only from its own extra, so it can differ
                // from the chat peer in userId. If the extra is absent the target is empty.
                mReportUserId = intent.getStringExtra("report_userId") ?: ""

                val userId = intent.getStringExtra("userId") ?: ""
                if (userId.isNotEmpty()) {
                    val imNickName = intent.getStringExtra("imNickName") ?: ""
                    bindUserView(UserInfoModel(userId = userId, nickName = imNickName))
                } else {
                    // With no mart id, no ChatInfo and no user id there is no peer, so the screen
                    // shows a failure message and closes.
                    showMsg("聊天拉取失败")
                    finish()
                }
            }
        }
    }

    // martUserID becomes the IM peer id, and the user a report names. When data is null, chatName
    // and id stay null, unlike bindUserView, which falls back to "".
    fun bindMartView(martInfo: MartInfoModel) {
        val chatInfo = ChatInfo()
        chatInfo.chatName = martInfo.data?.martName
        chatInfo.id = martInfo.data?.martUserID
        mReportUserId = chatInfo.id ?: ""
        chatInfo.type = TIMConversationType.C2C // 单聊
        initChat(chatInfo)
    }

    // Null fields become empty strings, so the chat info never holds a null name or id.
    // mReportUserId is not touched here because onCreate has already set it from report_userId.
    private fun bindUserView(model: UserInfoModel) {
        val chatInfo = ChatInfo()
        chatInfo.chatName = model.nickName ?: ""
        chatInfo.id = model.userId ?: ""
        chatInfo.type = TIMConversationType.C2C // 单聊
        initChat(chatInfo)
    }

    // Asks for all four permissions in one request under REQUEST_PERMISSIONS. The result arrives
    // in one of the three callbacks below, and none of them reads the request code.
    private fun requestSplashPermissions() {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 存储权限
            Manifest.permission.READ_EXTERNAL_STORAGE, // 读取文件权限
            Manifest.permission.RECORD_AUDIO, // 录音权限
            Manifest.permission.CAMERA
        )

        requestGPHPermissions(
            permissions,
            REQUEST_PERMISSIONS
        )
    }

    // Resets the flag to "0", so the next onCreate asks again.
    override fun onRequestPermissionsGranted(requestCode: Int) {
        SharedPreferencesUtils.setParam(this, PERMISSIONS_DENIED, "0")
    }

    // The close button stores "1", which stops onCreate from asking again. The open button repeats
    // the request, so the user can go round denial and this dialog until choosing close.
    // Dismissing by touch or back writes nothing, so the next onCreate asks again.
    override fun onRequestPermissionsDenied(requestCode: Int, permissions: List<String>) {
        HintDialog.Builder(this)
            .addTitle("提示")
            .addContent("发送语音消息、图片消息、拍照消息需要这些权限。关闭后需要手动设置才能开启。")
            .addCanceledOnTouchOutside(true)
            .addCancelable(true)
            .addLeftButton("关闭") {
                SharedPreferencesUtils.setParam(this, PERMISSIONS_DENIED, "1")
            }
            .addRightButton("开启") {
                requestSplashPermissions()
            }
            .show()
    }

    // Same text and close behaviour as the denied dialog. Here, though, the open button sends the
    // user to the system permission settings instead of repeating the request.
    override fun onRequestPermissionsReject(requestCode: Int, permissions: List<String>) {
        HintDialog.Builder(this)
            .addTitle("提示")
            .addContent("发送语音消息、图片消息、拍照消息需要这些权限。关闭后需要手动设置才能开启。")
            .addCanceledOnTouchOutside(true)
            .addCancelable(true)
            .addLeftButton("关闭") {
                SharedPreferencesUtils.setParam(this, PERMISSIONS_DENIED, "1")
            }
            .addRightButton("开启") {
                SystemHelper.gotoPermissionSettings(this)
            }
            .show()
    }

    // Calls initDefault before setChatInfo, then configures the title bar, message list and input
    // handler taken from that same layout. It runs once: either directly from onCreate or after
    // the mart lookup succeeds.
    private fun initChat(chatInfo: ChatInfo) {
        cl_im_chat.initDefault()
        cl_im_chat.setChatInfo(chatInfo)

        mTitleBar = cl_im_chat.titleBar
        mTitleBar.setOnLeftClickListener {
            finish()
        }
        // The right side shows a text label in place of the icon. Tapping it starts the report
        // flow by fetching the reasons, not by opening the dialog straight away.
        mTitleBar.rightIcon.visibility = View.GONE
        mTitleBar.rightTitle.visibility = View.VISIBLE
        mTitleBar.rightTitle.text = "举报"
        mTitleBar.setOnRightClickListener {
            requestGetReportReasonAPI()
        }

        val messageLayout = cl_im_chat.messageLayout
        messageLayout.setAvatar(R.mipmap.img_head)
        messageLayout.setAvatarRadius(4)
        messageLayout.setBackgroundColor(ContextCompat.getColor(baseContext, R.color.color_bg_page))

        // Each message from the input layout goes directly to the chat layout's sendMessage, with
        // false as the second argument.
        cl_im_chat.inputLayout.setMessageHandler(object : InputLayout.MessageHandler {
            override fun sendMessage(messageInfo: MessageInfo?) {
                cl_im_chat.sendMessage(messageInfo, false)
            }
        })
    }

    // Called from the reason request with a non-null array. The callback gets the chosen reason
    // and posts its id as text together with mReportUserId, which may be empty.
    fun showReportDialog(data: Array<ReportReasonModel.Data>) {
        ReportDialog.Builder(this)
            .addData(data)
            .addCallback {
                requestReportAPI(it.reportReasonId.toString(), mReportUserId)
            }
            .create()
            .show()
    }

    // Runs the base handling first, then logs the url, message and code and shows the message to
    // the user; msg may be null.
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        super.onRequestFailed(url, msg, jsonCode)
        Log.e("onRequestFailed", "url=${url},msg=${msg},jsonCode=${jsonCode}")
        showMsg(msg)
    }

    /**
     * 联系客服
     */
    private fun requestMartInfoAPI(
        martId: String
    ) {
        // The token is read from shared preferences with "" as the default, so a missing token is
        // sent as an empty string rather than left out.
        val params = listOf(
            Pair("token", SharedPreferencesUtils.getParam(baseContext, "token", "").toString()),
            Pair("martId", martId)
        )

        // Nothing is sent when obtainContext returns null, and the waiting layer is shown only
        // when it does not. The captured context supplies the string lookups in both callbacks.
        obtainContext()?.let { context ->
            WaitingLayerUtils.waitingShow(context)
            val requestParams = RequestParams()
            for (item in params) {
                requestParams.put(item.first, item.second)
            }
            val url = "/tencentIM/contactCustomerServiceByMart"

            // On success the handler checks that the body is non-empty and then logs and caches
            // it. It reads only the common envelope (code and msg) as ResponseModel before
            // deciding whether to parse the full MartInfoModel.
            HttpUtil.post(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)

                    if (content.isNullOrEmpty()) {
                        onRequestFailedLoading(url, context.getString(ResR.string.str_data_null), true)
                        return
                    }

                    Log.e(url, content)
                    cacheAPI(this, url, content)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Lazy, so the second parse into MartInfoModel runs only when code 0 reaches
                    // bindMartView. Error replies are never parsed into it.
                    val respModel by lazy { Gson().fromJson(content, MartInfoModel::class.java) }
                    if (model == null) {
                        onRequestFailedLoading(url, context.getString(ResR.string.str_data_error) + content, true)
                        return
                    }

                    // Code 401 reports the failure and then calls onTokenLose. Code 500 dismisses
                    // the waiting layer and calls on500Error with -1 instead of the server code.
                    // Any other non-zero code is reported with its own value; for example, a reply
                    // with code 3 ends in the third branch and the chat is never built.
                    if (model.code == 401) {
                        // obtainContext is checked again because the reply arrives after the
                        // request was sent; a null result ends the handling without any message.
                        obtainContext() ?: return
                        onRequestFailedLoading(url, model.msg, true, model.code)
                        onTokenLose()
                        return
                    } else if (model.code == 500) {
                        obtainContext() ?: return
                        WaitingLayerUtils.waitingDismiss()
                        on500Error(url, model.msg, -1)
                        return
                    } else if (model.code != 0) {
                        onRequestFailedLoading(url, model.msg, true, model.code)
                        return
                    }

                    obtainContext() ?: return
                    // Only code 0 gets here, and the waiting layer is dismissed before the chat is
                    // built.
                    WaitingLayerUtils.waitingDismiss()

                    bindMartView(respModel)
                }

                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)
                    // A transport failure is reported as no network when the device has none, and
                    // otherwise as no server response. The throwable itself is never shown.
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(url, context.getString(ResR.string.str_no_network), true)
                        return
                    }
                    onRequestFailedLoading(url, context.getString(ResR.string.str_server_no_response), true)
                }
            })
        }
    }

    /**
     * 安装大师-举报
     */
    private fun requestReportAPI(
        reportReasonId: String,
        userId: String
    ) {
        // userId is the report target and is empty when no source supplied one; reportReasonId is
        // the reason's id turned into text.
        val params = listOf(
            Pair("token", SharedPreferencesUtils.getParam(baseContext, "token", "").toString()),
            Pair("reportReasonId", reportReasonId),
            Pair("userId", userId)
        )

        obtainContext()?.let { context ->
            WaitingLayerUtils.waitingShow(context)
            val requestParams = RequestParams()
            for (item in params) {
                requestParams.put(item.first, item.second)
            }
            val url = "/installmasterchatreport/addReport"

            HttpUtil.post(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)

                    if (content.isNullOrEmpty()) {
                        onRequestFailedLoading(url, context.getString(ResR.string.str_data_null), true)
                        return
                    }

                    Log.e(url, content)
                    cacheAPI(this, url, content)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Parsed as Any only for the debug log below, and only if code 0 is reached.
                    val respModel by lazy { Gson().fromJson(content, Any::class.java) }
                    if (model == null) {
                        onRequestFailedLoading(url, context.getString(ResR.string.str_data_error) + content, true)
                        return
                    }

                    // Same code handling as requestMartInfoAPI: 401 leads to onTokenLose, 500 to
                    // on500Error with -1, and any other non-zero code to a failure carrying that
                    // code.
                    if (model.code == 401) {
                        obtainContext() ?: return
                        onRequestFailedLoading(url, model.msg, true, model.code)
                        onTokenLose()
                        return
                    } else if (model.code == 500) {
                        obtainContext() ?: return
                        WaitingLayerUtils.waitingDismiss()
                        on500Error(url, model.msg, -1)
                        return
                    } else if (model.code != 0) {
                        onRequestFailedLoading(url, model.msg, true, model.code)
                        return
                    }

                    obtainContext() ?: return
                    WaitingLayerUtils.waitingDismiss()

                    Log.d("requestReportAPI", "model=${respModel}")
                    // A successful report only shows a confirmation. The chat stays open and
                    // nothing else changes.
                    showMsg("举报提交成功，请耐心等待审核结果！")
                }

                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(url, context.getString(ResR.string.str_no_network), true)
                        return
                    }
                    onRequestFailedLoading(url, context.getString(ResR.string.str_server_no_response), true)
                }
            })
        }
    }

    /**
     * 安装大师-获取举报原因列表
     */
    private fun requestGetReportReasonAPI() {
        // Sends only the token, and as a GET, unlike the two POST requests above.
        val params = listOf(
            Pair("token", SharedPreferencesUtils.getParam(baseContext, "token", "").toString()),
        )

        obtainContext()?.let { context ->
            WaitingLayerUtils.waitingShow(context)
            val requestParams = RequestParams()
            for (item in params) {
                requestParams.put(item.first, item.second)
            }
            val url = "/installmasterchatreportreason/query"

            HttpUtil.get(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)

                    if (content.isNullOrEmpty()) {
                        onRequestFailedLoading(url, context.getString(ResR.string.str_data_null), true)
                        return
                    }

                    Log.e(url, content)
                    cacheAPI(this, url, content)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Lazy like the others, so it is parsed as ReportReasonModel only after code
                    // 0.
                    val respModel by lazy { Gson().fromJson(content, ReportReasonModel::class.java) }
                    if (model == null) {
                        onRequestFailedLoading(url, context.getString(ResR.string.str_data_error) + content, true)
                        return
                    }

                    if (model.code == 401) {
                        obtainContext() ?: return
                        onRequestFailedLoading(url, model.msg, true, model.code)
                        onTokenLose()
                        return
                    } else if (model.code == 500) {
                        obtainContext() ?: return
                        WaitingLayerUtils.waitingDismiss()
                        on500Error(url, model.msg, -1)
                        return
                    } else if (model.code != 0) {
                        onRequestFailedLoading(url, model.msg, true, model.code)
                        return
                    }

                    obtainContext() ?: return
                    WaitingLayerUtils.waitingDismiss()

                    Log.d("requestGetReportReasonAPI", "model=${respModel}")
                    // A null data field ends the flow with no dialog and no message. An empty
                    // array still goes to showReportDialog.
                    respModel.data?.let {
                        showReportDialog(it)
                    }
                }

                override fun onFailure(throwable: Throwable, content: String?) {
                    super.onFailure(throwable, content)
                    // Logs the raw failure body, which only this request does, before the same
                    // network check the other two use.
                    Log.e("onFailure", content ?: "")
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(url, context.getString(ResR.string.str_no_network), true)
                        return
                    }
                    onRequestFailedLoading(url, context.getString(ResR.string.str_server_no_response), true)
                }
            })
        }
    }

    // REQUEST_PERMISSIONS is the code sent with the permission request. PERMISSIONS_DENIED is the
    // preference key holding "0" (ask on create) or "1" (the user closed a permission dialog).
    companion object {
        /**
         * 申请权限
         */
        const val REQUEST_PERMISSIONS = 0b100000001

        /**
         * 权限拒绝标记
         */
        const val PERMISSIONS_DENIED = "IMChatPermissionsDenied"
    }
}
