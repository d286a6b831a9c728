/*
 * Gates app startup as a chain of steps: privacy-agreement consent, a notification check, a
 * storage permission request, then a version check against the server, ending in a delayed
 * hand-off to the guide, login or main screen. The chain is onCreate, showPActDialog or
 * checkNotificationStatus, requestSplashPermissions, one of the permission callbacks, bindData,
 * refreshPage, requestAPPVersionAPI, and then showUpdateDialog or startApp. startApp posts a
 * message that SplashHandler turns into navigation. When the server reports a newer version,
 * downloadApk starts DownloadService, and DownloadReceiver tracks its progress in mProgressDialog
 * before launching the package installer. Flags such as isGotoOpened carry state between the
 * dialogs and the lifecycle callbacks.
 */
package com.quaritix.gphfix.splash

import android.Manifest
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.ResultReceiver
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.BaseApplication
import com.quaritix.gphfix.login.LoginActivity
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.utils.SystemHelper
import com.quaritix.gphfix.widget.PActDialog
import com.quaritix.reslib.R
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.data.model.UpdateCheckerBean
import com.quaritix.reslib.utils.DownloadService
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.utils.ToastHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.quaritix.reslib.widget.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import java.io.File
import java.lang.ref.WeakReference

import org.jetbrains.anko.startActivity

/**
 * 启动页
 */
class SplashActivity : BaseActivity() {

    companion object {

        ///启动页延迟时长（毫秒）
        private const val SPLASH_OPEN_DELAYED_DURATION = 10L
        private const val SPLASH_CLOSE_DELAYED_DURATION = 500L
        ///发送消息ID
        const val SPLASH_HANDLER_OPEN = 16        //进入登录页或主页
        const val SPLASH_HANDLER_GUIDE = 18       //去引导页面
        const val SPLASH_HANDLER_CLOSE = 17       //自动关闭

        /**
         * Preference key holding "0" until the user cancels the notification dialog, then "1", so
         * that dialog is not shown again.
         */
        const val PERMISSION_NOTIFY = "SplashActivityNotifyP"
        const val IS_GUIDE = "IsGuide"


        ///申请权限请求的 ID
        private const val REQUEST_PERMISSIONS_CODE = 1008

    }

    /**
     * Set when the user leaves for the notification settings, so that the next onResume checks the
     * setting again once.
     */
    private var isGotoOpened = false
    //下载模块
    private var mProgressDialog: ProgressDialog?= null

    /**
     * Receives DownloadService results on the handler passed in. A progress value below 0 means
     * failure, and 100 means the file at apkFile is complete and ready to install.
     */
    private inner class DownloadReceiver(handler : Handler,private val apkFile : File) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            super.onReceiveResult(resultCode, resultData)
            //下载进度更新
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                // Bundle.getInt returns 0 when the "progress" key is absent, so such a result only
                // moves the bar.
                val progress = resultData.getInt("progress")
                mProgressDialog?.progress = progress
                // A failed download reports -1: its dialog closes and the failure is shown.
                if (progress < 0) {
                    mProgressDialog?.dismiss()
                    showMsg("下载失败")
                }
                if (progress == 100) {
                    mProgressDialog?.dismiss()
                    try {
                        val install = Intent(Intent.ACTION_VIEW)
                        install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val contentUri = FileProvider.getUriForFile(this@SplashActivity, "com.quaritix.gphfix.fileprovider", apkFile)
                            // Without the read grant, the installer could not open the content
                            // Uri.
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)//添加这一句表示对目标应用临时授权该Uri所代表的文件
                            install.setDataAndType(contentUri, "application/vnd.android.package-archive")
                        }else{
                            // Before N, the installer accepts a plain file Uri.
                            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
                        }
                        startActivity(install)
                    }catch (e : Exception) {
                        e.printStackTrace()
                        showMsg("安装失败")
                    }

                }
            }
        }
    }

    class NetworkStateReceiver(activity : SplashActivity) : BroadcastReceiver() {
        private val mWeakReference = WeakReference<SplashActivity>(activity)
        override fun onReceive(context: Context?, intent: Intent?) {
            //监听网络连接，包括wifi和移动数据的打开和关闭,以及连接上可用的连接都会接到监听
            networkStateChanged(context)

        }

        private fun networkStateChanged(context: Context?) {

        }
    }

    /**
     * 处理启动页跳转消息
     */
    class SplashHandler(activity: BaseActivity) : android.os.Handler()
    {
        /**
         * WeakReference:弱引用，不影响 GC 回收
         */
        private var mWeakActivity = WeakReference<BaseActivity>(activity)

        /**
         * The activity is held weakly, so a message that arrives after it has been collected is
         * dropped.
         */
        override fun handleMessage(msg: Message?) {
            val activity = mWeakActivity.get() ?: return
            when (msg?.what) {
                //未登录进入登录页，已登录进入主页
                SPLASH_HANDLER_OPEN -> {
                    // An empty stored token means the user is not logged in, which leads to the
                    // login page. Any other value leads to the main page.
                    if (SharedPreferencesUtils.getParam(activity, "token", "")
                            .toString().isEmpty()) {
                        if (!NetworkHelper.isNetworkAvailable(activity)) {
                            ToastHelper.showNoNetwork(activity)
                        } else {
                            activity.startActivity<LoginActivity>()
                        }
                    } else {
                        if (!NetworkHelper.isNetworkAvailable(activity)) {
                            ToastHelper.showNoNetwork(activity)
                        } else {
                            activity.startActivity<MainActivity>()
                        }
                    }
                    // The splash finishes in every branch, including the no-network ones where
                    // only a toast is shown.
                    activity.finish()
                }

                SPLASH_HANDLER_GUIDE -> {
                    if (!NetworkHelper.isNetworkAvailable(activity)) {
                        ToastHelper.showNoNetwork(activity)
                    } else {
                        activity.startActivity<GuideActivity>()
                    }

                    activity.finish()
                }
            }
        }

    }

    /**
     * Created with the activity. onDestroy removes its pending route messages.
     */
    private var mHandler : SplashHandler = SplashHandler(this)
    //是否加载失败
    private var mIsLoadFailed = false
    //页面是否已销毁
    private var  mIsDestroy = false
    //网络监听广播接收者
    private var mNetworkStateReceiver : NetworkStateReceiver? = null
    //暂停页面
    private var mIsStopPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.quaritix.gphfix.R.layout.activity_splash)
        //设置沉浸式状态栏
        StatusBarUtil.setImgTransparent(this)
        //亮色模式
        StatusBarColorUtils.setStatusBarLightMode(window)
        //获取隐私协议授权
        if (SharedPreferencesUtils.getParam(baseContext,"PAct","").toString().isEmpty()) showPActDialog() else checkNotificationStatus()

    }

    /**
     * Runs only after the permission step. It registers the connectivity receiver that onDestroy
     * unregisters, then starts the version check.
     */
    private fun bindData() {
        mNetworkStateReceiver = NetworkStateReceiver(this)
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(mNetworkStateReceiver,filter)
        refreshPage()
    }

    /**
     * Disabled notifications lead to the dialog only while the stored flag is still "0". For
     * example, after an earlier cancel the flag is "1", and the permission request follows at
     * once.
     */
    private fun checkNotificationStatus() {
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        val show = notificationManagerCompat.areNotificationsEnabled()
        if (!show) {
            val param = SharedPreferencesUtils.getParam(this, PERMISSION_NOTIFY, "0")
            if (param == "0") {
                showOpenNotificationDialog()
            } else {
                //请求权限
                requestSplashPermissions()
            }
        } else {
            requestSplashPermissions()
        }
    }

    /**
     * Granted, denied and rejected outcomes all continue into bindData, so startup goes on
     * whatever the user chooses.
     */
    override fun onRequestPermissionsGranted(requestCode: Int) {
        when(requestCode) {
            REQUEST_PERMISSIONS_CODE -> {
                bindData()
            }
        }
    }

    override fun onRequestPermissionsDenied(requestCode: Int, permissions: List<String>) {
        when(requestCode) {
            REQUEST_PERMISSIONS_CODE -> {
                bindData()
            }
        }
    }

    /**
     * Unlike the two callbacks above, this one does not check the request code.
     */
    override fun onRequestPermissionsReject(requestCode: Int, permissions: List<String>) {
        bindData()
    }

    private fun requestSplashPermissions() {
        // The request code is the one that the permission callbacks above match.
        requestGPHPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSIONS_CODE)
    }

    private fun refreshPage() {
        // With no network, the load is flagged as failed and the version request is not sent.
        if (!NetworkHelper.isNetworkAvailable(this)) {
            mIsLoadFailed = true
            ToastHelper.showNoNetwork(this)
        } else {
            requestAPPVersionAPI()
        }
    }

    private fun startApp(){
        // GuideActivity.START_MAIN defaults to false, so on a first run the guide is opened. Once
        // that flag is true, the login/main route is taken. Both routes wait 10 ms.
        if (!(SharedPreferencesUtils.getParam(this, GuideActivity.START_MAIN, false) as Boolean)) {
            mHandler.sendEmptyMessageDelayed(SPLASH_HANDLER_GUIDE, SPLASH_OPEN_DELAYED_DURATION)
        } else {
            mHandler.sendEmptyMessageDelayed(SPLASH_HANDLER_OPEN, SPLASH_OPEN_DELAYED_DURATION)
        }
    }


    private fun showOpenNotificationDialog() {
       // Neither back nor an outside touch closes this dialog, so one of its two buttons decides
       // the next step.
       val builder = HintDialog.Builder(this)
            .addTitle("提示")
            .addContent("检测到通知权限没常有被开启，未开启则无法正使用，是否去开启？")
            .addCancelable(false)
            .addCanceledOnTouchOutside(false)
            .addLeftButton("取消"){
                // Remembering the refusal keeps checkNotificationStatus from asking again on later
                // launches.
                SharedPreferencesUtils.setParam(this,PERMISSION_NOTIFY,"1")
                showMsg("通知可在设置页面开启")
                requestSplashPermissions()
            }
            .addRightButton("去开启") {
                openNotification()
                isGotoOpened = true
            }
        builder.create().show()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared after the check, so ordinary resumes do not repeat it.
        if (isGotoOpened) {
            checkNotificationStatus()
            isGotoOpened = false
        }
    }

    override fun onStop() {
        super.onStop()
        mIsStopPage = true
    }

    override fun onDestroy() {
        super.onDestroy()
        mIsDestroy = true
        // Pending route messages are dropped so that the handler does not start a screen after the
        // splash is gone.
        mHandler.removeMessages(SPLASH_HANDLER_GUIDE)
        mHandler.removeMessages(SPLASH_HANDLER_OPEN)
        // The receiver is null unless bindData ran. Unregistering a receiver that was never
        // registered would throw IllegalArgumentException.
        mNetworkStateReceiver ?: return
        unregisterReceiver(mNetworkStateReceiver)
    }

    //显示协议弹框
    private fun showPActDialog() {
        val pActDialog = PActDialog.Builder(this)
            .addNoClickListener {
                noClick()
            }
            .addYesClickListener {
                yesClick()
            }
        pActDialog.create().show()
    }

    private fun yesClick() {
        // Acceptance is stored first, so the agreement dialog is skipped on the next launch.
        // Application data is initialized only after consent.
        SharedPreferencesUtils.setParam(baseContext,"PAct", "yes")
        (application as BaseApplication).initData()
        checkNotificationStatus()
    }

    private fun noClick() {
        finish()
    }

    /**
     * Shows the server message only when it has text. The failure flag is set in either case.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        if (msg != null && msg.isNotEmpty()) {
            showMsg(msg)
        }
        mIsLoadFailed = true
    }

    private  fun requestAPPVersionAPI() {
        // The stored login token is sent as the only query parameter. It is empty when the user is
        // not logged in.
        val token = SharedPreferencesUtils.getParam(this, "token", "").toString()
        val apiUrl = "/installversion/getAndroidVersion"
        // Because isLoading is false, the waiting-layer dismiss branches below never run for this
        // request.
        val isLoading = false
        // Without a context, no request is sent and the startup chain stops here.
        val context = obtainContext() ?: return
        val params = RequestParams()
        for (pair in arrayOf("token" to token)) {
            params.put(pair.first, pair.second)
        }
        HttpUtil.get(REQUEST_HOST + apiUrl, params, object : AsyncHttpResponseHandler(){
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                if (content == null ||  content.isEmpty()) {
                    onRequestFailedLoading(this@SplashActivity, apiUrl, context.getString(R.string.str_data_null), isLoading)
                    return
                }
                Log.e(apiUrl,content)
                // The raw body is cached under the API path before it is parsed.
                cacheAPI(this,apiUrl,content)

                // A body that is not JSON (an error page) parses to no model: the data error below.
                val responseModel = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                // The body is parsed a second time as UpdateCheckerBean only when the code-0
                // branch reads it.
                val bean by lazy { Gson().fromJson(content, UpdateCheckerBean::class.java) }
                if (responseModel == null) {
                    onRequestFailedLoading(this@SplashActivity,apiUrl,context.getString(R.string.str_data_error)+"${content}", isLoading)
                } else {
                    // A code of 401 reports the failure and treats the token as lost. A code of
                    // 500 goes to the server-error handler, and 0 goes on to the version
                    // comparison. Any other code is reported as a failure.
                    when (responseModel.code) {
                        ///重新请求登录
                        401 -> {
                            //发送401异常错误
                            obtainContext() ?: return
                            onRequestFailedLoading(this@SplashActivity, apiUrl, responseModel.msg, isLoading, responseModel.code)
                            onTokenLose()
                        }

                        ///服务器异常
                        500 -> {
                            obtainContext() ?: return
                            if (isLoading) {
                                WaitingLayerUtils.waitingDismiss()
                            }
                            on500Error(apiUrl,responseModel.msg, -1)
                        }

                        ///请求正常
                        0  -> {
                            obtainContext() ?: return
                            if (isLoading) {
                                WaitingLayerUtils.waitingDismiss()
                            }

                            val code = SystemHelper.getVersionCode(this@SplashActivity)
                            // Compares the installed version code with the server's. For example,
                            // installed 12 against server "13" shows the update dialog, while
                            // server "12" goes straight to startApp.
                            if (code < bean.data.vesionCode.toInt()) {
                                //显示升级弹框
                                showUpdateDialog(bean)
                            } else {
                                startApp()
                            }


                        }

                        else -> {
                            onRequestFailedLoading(this@SplashActivity,apiUrl, responseModel.msg, isLoading, responseModel.code)
                        }
                    }
                }
            }

            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                Log.e("onFailure",content ?: "")
                // The failure message depends on whether the device has a network at the moment
                // the request fails.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(this@SplashActivity,apiUrl,context.getString(R.string.str_no_network), isLoading)
                } else {
                    onRequestFailedLoading(this@SplashActivity,apiUrl,context.getString(R.string.str_server_no_response), isLoading)
                }
            }
        })
    }

    /**
     * When the response has no data, startup simply continues.
     */
    fun showUpdateDialog(updateCheckerBean: UpdateCheckerBean) {
        if (updateCheckerBean.data != null) {
            HintDialog.Builder(this)
                .addTitle("发现新版本")
                .addContent(updateCheckerBean.data.state)
                .addCancelable(false)
                .addCanceledOnTouchOutside(false)
                .addRightButton("立即更新") {
                    downloadApk(updateCheckerBean.data.downloadUrl)
                }
                .addLeftButton("取消") {
                    // Cancel continues startup only when forceUpdate is exactly 0. A null value or
                    // any other number, such as 1, closes the app.
                    if (updateCheckerBean.data.forceUpdate == null || updateCheckerBean.data.forceUpdate != 0) {
                        finish()
                    } else {
                        startApp()
                    }
                }
                .show()
        } else {
            startApp()
        }
    }

    private fun downloadApk(apkUrl : String) {

        //目录
        val apkPath = getExternalFilesDir("apk")!!.absolutePath
        val filePath = Environment.getExternalStoragePublicDirectory(apkPath)
        if (filePath.exists()) {
            if (!filePath.isDirectory) filePath.mkdirs()
        } else {
            filePath.mkdirs()
        }

        // The name keeps its leading slash. For example, ".../app/v2.apk" gives "/v2.apk", so
        // filePathName becomes apkPath + "/v2.apk".
        val fileName = apkUrl.substring(apkUrl.lastIndexOf("/"), apkUrl.length)
        val filePathName = "${apkPath}${fileName}"
        val file = File(filePathName)
        showProgressDialog()
        val intent = Intent(this, DownloadService::class.java)
        intent.putExtra("url", apkUrl)
        intent.putExtra("dest", filePathName)
        // The Handler is created on the main thread, so progress is delivered there. The same File
        // is passed so that the installer opens the path the service writes to.
        intent.putExtra("receiver", DownloadReceiver(Handler(), file))
        startService(intent)

    }

    /**
     * Creates a determinate horizontal bar that the user cannot cancel. Only DownloadReceiver
     * dismisses it, on failure or on completion.
     */
    private fun showProgressDialog() {
        mProgressDialog = ProgressDialog(this)
        mProgressDialog!!.setMessage("正在下载")
        mProgressDialog!!.setIndeterminate(false)
        mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        mProgressDialog!!.setCancelable(false)
        mProgressDialog!!.setOnDismissListener {


        }

        mProgressDialog!!.show()
    }
}
