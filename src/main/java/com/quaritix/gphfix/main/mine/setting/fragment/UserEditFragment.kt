/*
 * A screen that shows the avatar and name passed in its arguments and lets the user replace the
 * avatar. Tapping the avatar row opens an album pick through TakePictureManager. The file it
 * returns is stored in uri, uploaded with PicUploadHelper, and the returned URL is posted to the
 * setHeadPortrait endpoint. The manager sits in a field because permission results and activity
 * results come back to this fragment and must be forwarded to it. A waiting layer is shown when an
 * activity result arrives and is dismissed by the pick callbacks or the request handlers.
 */
package com.quaritix.gphfix.main.mine.setting.fragment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.loge
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.utils.PicUploadHelper
import com.quaritix.gphfix.utils.SystemHelper
import com.quaritix.gphfix.utils.TakePictureManager
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.quaritix.reslib.widget.CustomImageView
import com.quaritix.reslib.widget.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick

class UserEditFragment : BaseFragment() {

    /**
     * Replaced on each pick, so forwarded permission and activity results reach the manager whose
     * listener was set most recently.
     */
    private var takePictureManager: TakePictureManager? = null

    /**
     * Local path of the picked file, set in a success callback. uploadPic reads it, and a
     * successful save reads it again to redraw the avatar.
     */
    var uri: String? = null

    /**
     * Starts as the URL from the arguments and becomes the uploaded URL once the upload succeeds.
     */
    private var mImgUrl = ""
    private var mName = ""

    override fun initData() {
        // Keeps the empty default when there are no arguments or the key is absent.
        mImgUrl = arguments?.getString(KEY_IMG_URL) ?: mImgUrl
        mName = arguments?.getString(KEY_NAME) ?: mName
    }

    /**
     * Uses view!!, so it must run only after the layout has been inflated.
     */
    override fun bindData() {
        view!!.findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }
        view!!.findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "个人资料"

        Glide.with(activity!!).load(mImgUrl).into(view!!.findViewById<CustomImageView>(R.id.civ_user_edit_icon))
        view!!.findViewById<TextView>(R.id.tv_user_edit_name).text = mName

        // Only the avatar row opens the picker; the name is display only.
        view!!.findViewById<RelativeLayout>(R.id.rl_user_edit_icon).onClick {
            selectPic()
        }
    }

    private fun takePhoto() {
        takePictureManager = TakePictureManager(this@UserEditFragment)
        takePictureManager?.setTailor(1, 1, 800, 800)
        takePictureManager?.startTakeWayByCarema()
        takePictureManager?.setTakePictureCallBackListener(object : TakePictureManager.takePictureCallBackListener {
            // The callback can run on the background thread started in onActivityResult, so UI
            // work is posted to the main thread. isAdded skips the upload if the fragment was
            // removed while the picker was open.
            override fun successful(isTailor: Boolean, outFile: File, filePath: Uri) {
                activity?.runOnUiThread {
                    WaitingLayerUtils.waitingDismiss()
                    if (isAdded) {
                        uri = outFile.toString()
                        loge(uri ?: "null")
                        uploadPic()
                    }
                }
            }

            override fun failed(errorCode: Int, deniedPermissions: MutableList<String>) {
                activity?.runOnUiThread {
                    WaitingLayerUtils.waitingDismiss()
                    showMsg("无法打开相机！")
                }
            }
        })
    }

    /**
     * Same flow as takePhoto but starts from the album, and its failure path offers the permission
     * settings instead of a toast.
     */
    private fun selectPic() {
        takePictureManager = TakePictureManager(this@UserEditFragment)
        takePictureManager?.setTailor(1, 1, 800, 800)
        takePictureManager?.startTakeWayByAlbum()
        takePictureManager?.setTakePictureCallBackListener(object : TakePictureManager.takePictureCallBackListener {
            override fun successful(isTailor: Boolean, outFile: File, filePath: Uri) {
                activity?.runOnUiThread {
                    WaitingLayerUtils.waitingDismiss()
                    if (isAdded) {
                        uri = outFile.toString()
                        loge(uri ?: "null")
                        uploadPic()
                    }
                }
            }

            override fun failed(errorCode: Int, deniedPermissions: MutableList<String>) {
                activity?.runOnUiThread {
                    WaitingLayerUtils.waitingDismiss()
                    // Opens the settings dialog only when some denied permission no longer shows a
                    // system rationale, as after the user chose not to be asked again.
                    if (!shouldShowRequestPermissionRationale(deniedPermissions)) {
                        gotoPermissionSettings()
                    }
                }
            }
        })
    }

    /**
     * The right button sends the user to the app's permission settings through SystemHelper,
     * because the system prompt can no longer be shown.
     */
    fun gotoPermissionSettings() {
        activity?.let {
            HintDialog.Builder(it)
                    .addTitle("提示")
                    .addContent("需要设置权限部分功能才能正常使用")
                    .addCanceledOnTouchOutside(true)
                    .addCancelable(true)
                    .addLeftButton("关闭")
                    .addRightButton("去设置") {
                        SystemHelper.gotoPermissionSettings(activity!!)
                    }
                    .addCancelable(false)
                    .addCanceledOnTouchOutside(false)
                    .show()
        }
    }

    /**
     * Returns false at the first permission that would show no rationale, and true when all would
     * or the list is empty. Below API 23 (M) there are no runtime permissions, so it returns true
     * and the settings dialog is never offered.
     */
    private fun shouldShowRequestPermissionRationale(permissions: MutableList<String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.forEach {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, it))
                    return false
            }
        }
        return true
    }

    /**
     * Both guards show the same error. The upload takes a one-element list holding the local path.
     */
    fun uploadPic() {
        if (activity == null) {
            showMsg("上传出错！")
            return
        }
        if (uri == null) {
            showMsg("上传出错！")
            return
        }

        PicUploadHelper.upload(activity!!, arrayListOf(uri!!)) { success, msg, imgList ->
            if (!success) {
                showMsg(msg)
            } else {
                // Takes for granted that a successful upload returns at least one URL. The first
                // URL is kept and sent to the server.
                mImgUrl = imgList[0]
                requestSetIconAPI(imgList[0])
            }
        }
    }

    override fun bindLayoutRes(): Int = R.layout.fragment_user_edit

    /**
     * The manager needs the user's answer to continue the pick; nothing else handles it here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        takePictureManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The waiting layer goes up before the result is processed off the main thread. The pick
     * callbacks are the ones that take it down.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        WaitingLayerUtils.waitingShow(activity!!)
        doAsync {
            takePictureManager?.attachToActivityForResult(requestCode, resultCode, data)
        }
    }

    /**
     * Failure reports routed through onRequestFailedLoading end here as a message.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
    }

    /**
     * Sends the token and the uploaded URL as form fields. A server code of 0 means success.
     */
    private fun requestSetIconAPI(url: String) {
        val params = arrayOf("token" to AccountHelper.getToken(activity),
                "picImg" to url)

        obtainContext()?.apply {
            WaitingLayerUtils.waitingShow(this)
            val requestParams = RequestParams()
            params.forEach {
                requestParams.put(it.first, it.second)
            }
            HttpUtil.post("$REQUEST_HOST/installmaster/setHeadPortrait", requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseString: String?) {
                    super.onSuccess(statusCode, responseString)
                    // An empty body is reported as a no-data failure rather than being parsed.
                    if (responseString.isNullOrEmpty()) {
                        this@UserEditFragment.onRequestFailedLoading("/installmaster/setHeadPortrait", getString(com.quaritix.reslib.R.string.str_data_null), true)
                    } else {
                        Log.e("/installmaster/setHeadPortrait", responseString)
                        cacheAPI("/installmaster/setHeadPortrait", responseString)
                        // A body that is not JSON (an error page) parses to no model: the data error below.
                        val model = try { Gson().fromJson(responseString, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                        // Branches on the server code: 401 reports the failure and then calls
                        // onTokenLose; 500 dismisses the waiting layer and calls on500Error; any
                        // other nonzero code reports model.msg; 0 is success.
                        if (model == null) {
                            this@UserEditFragment.onRequestFailedLoading("/installmaster/setHeadPortrait", "${getString(com.quaritix.reslib.R.string.str_data_error)}$responseString", true)
                        } else if (model.code == 401) {
                            // A null context means the fragment is detached, so the response is
                            // dropped.
                            if (obtainContext() == null) {
                                return
                            }

                            this@UserEditFragment.onRequestFailedLoading("/installmaster/setHeadPortrait", model.msg, true, model.code)
                            onTokenLose()
                        } else if (model.code == 500) {
                            if (obtainContext() == null) {
                                return
                            }

                            WaitingLayerUtils.waitingDismiss()
                            on500Error("/installmaster/setHeadPortrait", model.msg, -1)
                        } else if (model.code != 0) {
                            this@UserEditFragment.onRequestFailedLoading("/installmaster/setHeadPortrait", model.msg, true, model.code)
                        } else {
                            if (obtainContext() == null) {
                                return
                            }

                            WaitingLayerUtils.waitingDismiss()

                            showMsg(model.msg)

                            // Redraws the avatar from the local file in uri, not from the uploaded
                            // URL.
                            Glide.with(activity!!).load(uri).into(view!!.findViewById<CustomImageView>(R.id.civ_user_edit_icon))
                        }
                    }
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    // Picks the message by connectivity: no network when the device is offline,
                    // otherwise no server response.
                    when {
                        !NetworkHelper.isNetworkAvailable(this@apply) -> this@UserEditFragment.onRequestFailedLoading("/installmaster/setHeadPortrait", getString(com.quaritix.reslib.R.string.str_no_network), true)
                        else -> this@UserEditFragment.onRequestFailedLoading("/installmaster/setHeadPortrait", getString(com.quaritix.reslib.R.string.str_server_no_response), true)
                    }
                }
            })
        }
    }

    /**
     * Keys are prefixed with the class path so they stay distinct within the arguments bundle.
     */
    companion object {
        private const val KEY_IMG_URL = "com.quaritix.gphfix.UserEditFragment.KEY_IMG_URL"
        private const val KEY_NAME = "com.quaritix.gphfix.UserEditFragment.KEY_NAME"

        /**
         * Puts both values in the arguments, which the framework restores when the fragment is
         * recreated, so initData can read them back.
         */
        fun newInstance(imgUrl: String, name: String): UserEditFragment {
            return UserEditFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_IMG_URL, imgUrl)
                    putString(KEY_NAME, name)
                }
            }
        }
    }
}
