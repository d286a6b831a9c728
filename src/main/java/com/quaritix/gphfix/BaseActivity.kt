/*
 * Provides the shared base for the app's screens: it locks portrait orientation, turns away
 * activity launches made through its start overrides while the network is down, routes finish()
 * through back handling, folds runtime permission results into three callbacks, and keeps the
 * Tencent IM login in step with the app login. onResume drives the IM part: verifyIMLogin reads
 * token, imAccount and imSig from SharedPreferences, and verifyTIM then logs IM out, logs it in,
 * or fetches the account through requestIMAccountAPI. The success path of that request records the
 * account and calls verifyTIM again. Subclasses hook in through refreshData, the permission
 * callbacks and startFragment.
 */
package com.quaritix.gphfix

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.quaritix.gphfix.im.IMHelper
import com.quaritix.gphfix.model.IMUserModel
import com.quaritix.gphfix.utils.SystemHelper
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.IResponseAPI
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.ToastHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.tencent.imsdk.TIMManager

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * 基类Activity
 */
abstract class BaseActivity : AppCompatActivity(), IResponseAPI {
    /**
     * Set to false in requestGPHPermissions the first time the first missing permission needs a
     * rationale; nothing in this class sets it back to true.
     */
    private var isFirstDeniedRequest = true

    /**
     * Delegates to the IResponseAPI default body; requestIMAccountAPI calls it after reporting a
     * 401 answer.
     */
    override fun onTokenLose() {
        super<IResponseAPI>.onTokenLose()
    }

    /**
     * Delegates to the IResponseAPI default body; requestIMAccountAPI passes -1 as the code rather
     * than the server's code.
     */
    override fun on500Error(url: String, errorMsg: String?, code: Int) {
        super<IResponseAPI>.on500Error(url, errorMsg, code)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every subclass is forced to portrait here, after super.onCreate, whatever the manifest
        // says.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun startActivity(intent: Intent) {
        // Offline, the launch is dropped after a toast and nothing is thrown, so callers cannot
        // tell it was refused. The same check guards all eight start overrides below, and one
        // launch can pass several of them, because the framework forwards startActivity(intent) to
        // startActivity(intent, null).
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showMsg(resources.getString(R.string.str_no_network))
            return
        }
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showMsg(resources.getString(R.string.str_no_network))
            return
        }
        super.startActivityForResult(intent, requestCode)
    }

    override fun startActivityFromFragment(fragment: Fragment, intent: Intent, requestCode: Int) {
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showMsg(resources.getString(R.string.str_no_network))
            return
        }
        super.startActivityFromFragment(fragment, intent, requestCode)
    }

    override fun startActivity(intent: Intent?, options: Bundle?) {
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showMsg(resources.getString(R.string.str_no_network))
            return
        }
        super.startActivity(intent, options)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showMsg(resources.getString(R.string.str_no_network))
            return
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun startActivityFromFragment(fragment: Fragment, intent: Intent?, requestCode: Int, options: Bundle?) {
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showMsg(resources.getString(R.string.str_no_network))
            return
        }
        super.startActivityFromFragment(fragment, intent, requestCode, options)
    }

    /**
     * The child-activity variants are gated in the same way, so no start path in this set bypasses
     * the network check.
     */
    override fun startActivityFromChild(child: Activity, intent: Intent?, requestCode: Int) {
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showMsg(resources.getString(R.string.str_no_network))
            return
        }
        super.startActivityFromChild(child, intent, requestCode)
    }

    override fun startActivityFromChild(child: Activity, intent: Intent?, requestCode: Int, options: Bundle?) {
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showMsg(resources.getString(R.string.str_no_network))
            return
        }
        super.startActivityFromChild(child, intent, requestCode, options)
    }

    private var isBackPressed = false
    /**
     * Unless isBackPressed is set, finish() is turned into a back press. The framework's default
     * back handling then calls finish() again, and this time the flag is true, so super.finish()
     * runs. Fragments or back callbacks may consume the press instead, in which case the activity
     * stays open.
     */
    override fun finish() {
        if (isBackPressed) super.finish() else onBackPressed()
    }

    /**
     * Sets the flag first so that finish() goes straight to super.finish() without any back
     * handling. The flag is never reset, so later finish() calls skip the back handling as well.
     */
    fun justFinish() {
        isBackPressed = true
        finish()
    }

    /** 刷新页面数据，由子类实现 */
    open fun refreshData() {}

    /**
     * Toast显示
     * @param msg 显示内容
     */
    fun showMsg(msg: String?) {
        // A null message is shown as the literal text "null" rather than being skipped.
        ToastHelper.makeToast(this, msg ?: "null")
    }

    /** 获取带加载失败的文本 */
    fun getErrorMsg(errorMsg: String): String = getString(R.string.str_data_error) + errorMsg

    /**
     * Shows whatever SystemHelper.readClipWithClear returns, but only when it is non-empty.
     */
    private fun readClipboard() {
        val clip = SystemHelper.readClipWithClear(this)
        if (clip.isNotEmpty()) showMsg(clip)
    }

    /**
     * 延时关闭Activity
     * @param delayDuration 延时时长
     */
    fun postFinish(delayDuration: Long) {
        // The delay is spent on a background thread so the UI thread is not blocked; finish(), and
        // with it the back-press routing above, runs on the UI thread afterward.
        doAsync {
            Thread.sleep(delayDuration)
            uiThread { finish() }
        }
    }

    /** 开启通知权限 */
    fun openNotification() {
        val intent = Intent()
        try {
            // Launched through the network-gated override, so offline nothing opens and the catch
            // below is not reached either.
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
            intent.putExtra("android.provider.extra.CHANNEL_ID", applicationInfo.uid)
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
            startActivity(intent)
        }
        // 跳转通知设置出现异常时，改为跳转到应用详情设置界面
        catch (e: Exception) {
            e.printStackTrace()
            // The same Intent is reused, so the extras added above remain on it alongside the
            // package extra.
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.putExtra("package", packageName)
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requestCode is checked: a request made with RESULT_CODE_REFRESH triggers
        // refreshData for any resultCode, and data is not read.
        when (requestCode) {
            RESULT_CODE_REFRESH -> {
                refreshData()
            }
            else -> {
            }
        }
    }

    override fun onBackPressed() {
        // Setting the flag before super makes the finish() that the framework calls go to
        // super.finish() instead of looping back here.
        isBackPressed = true
        try {
            // Any exception from the framework's back handling is printed and swallowed, so the
            // activity simply stays open.
            super.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 权限请求
     * @param permissions 权限列表
     * @param requestCode 请求权限的标识
     */
    fun requestGPHPermissions(permissions: Array<String>, requestCode: Int) {
        // 先判断权限组中哪些权限已获取到哪些没有获取到
        val arrays = ArrayList<String>()
        // Only permissions still denied are collected; for example, given CAMERA granted and
        // STORAGE denied, only STORAGE is requested.
        permissions.forEach {
            if (ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_DENIED)
                arrays.add(it)
        }

        // Below Android 6.0 the collected list is ignored and the granted callback fires at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (arrays.isNotEmpty()) {
                // 先判断是否该权限是否是拒绝一次后的权限请求
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, arrays[0])) {
                    // Only the first missing permission is checked for a rationale, and the toast
                    // is shown just before the system dialog appears.
                    showMsg("请开通相关权限，否则无法正常使用本应用！")
                    isFirstDeniedRequest = false
                }

                // 再依次请求权限列表中的权限
                ActivityCompat.requestPermissions(this, arrays.toTypedArray(), requestCode)
            } else onRequestPermissionsGranted(requestCode)
        } else onRequestPermissionsGranted(requestCode) // 如果Android版本低于Android 6.0，执行onRequestPermissionsGranted回调后退出函数
    }

    /**
     * 权限请求的返回数据集合
     * @param permissions 权限列表
     * @param requestCode 请求权限的标识
     * @param grantResults 允许的状态
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 依次检查是否有未允许的权限：当用户拒绝某权限时返回PERMISSION_DENIED
        val rejectList = ArrayList<String>()
        val deniedList = ArrayList<String>()
        // The rationale flags are read after the dialog has closed: a denied permission with no
        // rationale means the user chose not to be asked again. The list is indexed in parallel
        // with grantResults below.
        val shouldShow = ArrayList<Boolean>(permissions.size).apply {
            for (permission in permissions) {
                add(ActivityCompat.shouldShowRequestPermissionRationale(this@BaseActivity, permission))
            }
        }

        // Example: results [GRANTED, DENIED, DENIED] with rationale [false, false, true] put the
        // second permission in rejectList and the third in deniedList.
        grantResults.forEachIndexed { index, result ->
            if (result != PackageManager.PERMISSION_GRANTED && !shouldShow[index]) rejectList.add(permissions[index])
            else if (result != PackageManager.PERMISSION_GRANTED) deniedList.add(permissions[index])
        }

        // Only one callback fires. Rejected wins over denied: one rejected and one denied
        // permission reports only the rejected list. An interrupted request (empty results)
        // counts as denied.
        if (rejectList.size > 0) onRequestPermissionsReject(requestCode, rejectList)
        else if (deniedList.size > 0 || grantResults.isEmpty()) onRequestPermissionsDenied(requestCode, deniedList)
        else onRequestPermissionsGranted(requestCode)
    }

    /**
     * Also called directly by requestGPHPermissions when nothing is missing or the device is below
     * Android 6.0, so requestCode is the caller's own value.
     */
    open fun onRequestPermissionsGranted(requestCode: Int) {
        // 执行允许后的回调函数
    }

    /**
     * The list may be empty when the request was interrupted and grantResults came back empty.
     */
    open fun onRequestPermissionsDenied(requestCode: Int, permissions: List<String>) {
        // 执行拒绝后的回调函数
    }

    /**
     * Receives only the permissions denied with no rationale left.
     */
    open fun onRequestPermissionsReject(requestCode: Int, permissions: List<String>) {
        // 执行拒绝且不在此询问后的回调函数
    }

    /**
     * Uses add rather than replace, so repeated calls stack fragments in the container. A null
     * bundle leaves any arguments already on the fragment unchanged, and commit() applies the
     * change asynchronously.
     */
    protected open fun startFragment(resId: Int, fragment: BaseFragment, bundle: Bundle? = null) {
        bundle?.let { fragment.arguments = it }
        supportFragmentManager.beginTransaction().apply {
            add(resId, fragment)
            commit()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the IM state is checked again each time a screen returns to the
        // front.
        verifyIMLogin()
    }

    /** IM登录校验 - 以token为基础参考是否为登录状态 */
    protected fun verifyIMLogin() {
        // Missing preferences default to "", and "" is what verifyTIM treats as logged out or as
        // having no account.
        verifyTIM(SharedPreferencesUtils.getParam(baseContext, "token", "").toString(),
                (SharedPreferencesUtils.getParam(baseContext, "imAccount", "").toString()),
                SharedPreferencesUtils.getParam(baseContext, "imSig", "").toString())
    }

    /**
     * 校验腾讯IM登录状态
     * @param token 判定IM是否需要“登录”
     * @param imAccount 如果IM已登录（用于校验申请的IM账号）
     * @param sig 用于IM账号的签名信息
     */
    private fun verifyTIM(token: String, imAccount: String, sig: String) {
        val manager = TIMManager.getInstance()
        // A null IM user is mapped to "", so the checks below only need to test for emptiness.
        val loginUser = manager.loginUser ?: ""
        // Decision table: no token with IM logged in leads to logout; no token with a stored
        // account clears imAccount; a token without an account leads to a server request; a token
        // with an account but no IM user leads to login. A token plus both an account and an IM
        // user does nothing.
        if (token.isEmpty()) { // 当前App没有处于登录状态
            if (loginUser.isNotEmpty()) { // IM已登录，强制退出
                IMHelper.logout(baseContext) { _: Boolean, msg: String ->
                    Log.e("TIM", "IM $msg")
                }
            }
            if (imAccount.isNotEmpty()) { // 当前有IM账号，清空本地缓存记录
                SharedPreferencesUtils.setParam(baseContext, "imAccount", "")
            }
        } else { // App处于登录状态，检查IM账号
            if (imAccount.isEmpty()) { // 当前App已登录但却没有记录IM账号，记录IM账号
                // Each resume in this state posts a fresh request until an account has been
                // stored.
                requestIMAccountAPI(token)
            } else {
                if (loginUser.isEmpty()) { // IM未登录，且也有了IM账号，进行登录
                    // The login result only reaches the log; failure is not retried here, only on
                    // the next resume.
                    IMHelper.login(baseContext, imAccount, sig) { _: Boolean, msg: String ->
                        Log.e("TIM", "IM $msg")
                    }
                }
            }
        }
    }

    /**
     * 请求接口对接口返回的数据进行处理
     * @param token 请求参数
     */
    private fun requestIMAccountAPI(token: String) {
        // The token is the only form parameter sent.
        val params = arrayOf("token" to token)
        // In this class obtainContext returns this, so the block always runs unless a subclass
        // overrides it.
        val context = obtainContext()
        if (context != null) {
            val url = "/installtencentIM/onlineChatByMaster"
            val requestParams = RequestParams()
            params.forEach { (key, value) ->
                requestParams.put(key, value)
            }

            // The path is appended to REQUEST_HOST and the request is posted as form parameters.
            HttpUtil.post("${REQUEST_HOST}$url", requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    // An empty or null body is reported as a data-null failure and is not cached
                    // or parsed.
                    if (content == null || content.isEmpty()) {
                        onRequestFailedLoading(this@BaseActivity, url, context.getString(com.quaritix.reslib.R.string.str_data_null), false)
                        return
                    }
                    // 返回内容含IM签名，只记录长度
                    Log.e(url, "response length ${content.length}")

                    // 请求成功后，缓存当前请求地址以及反馈数据
                    cacheAPI(this, url, content)

                    // gson解析返回的json格式数据
                    // The same body is parsed twice: once as the generic envelope for code and
                    // msg, and once as IMUserModel for the account data.
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Being lazy, the second parse happens only in the code 0 branch, where the
                    // account data is read.
                    val dataModel by lazy { Gson().fromJson(content, IMUserModel::class.java) }
                    if (model == null) {
                        onRequestFailedLoading(this@BaseActivity, url, context.getString(com.quaritix.reslib.R.string.str_data_error) + content, false)
                        return
                    }

                    // 根据回调状态码进行相应提示处理
                    when (model.code) {
                        // The failure is reported with the server code before onTokenLose runs, so
                        // the message comes first.
                        401 -> { // token过期等验证错误
                            if (obtainContext() == null) return
                            onRequestFailedLoading(this@BaseActivity, url, model.msg, false, model.code)
                            onTokenLose()
                        }
                        500 -> { // 请求错误
                            if (obtainContext() == null) return
                            on500Error(url, model.msg, -1)
                        }
                        0 -> { // 请求成功
                            if (obtainContext() == null) return
                            // The account is recorded before the check below, so an answer without
                            // masterUserID is still passed to recordIMInfo.
                            IMHelper.recordIMInfo(baseContext, dataModel)
                            // Calls verifyTIM again with the fetched account, now taking the login
                            // branch. The imAccount argument is the fresh value rather than the
                            // re-read preference. An answer without an account is a data-null
                            // failure, as verifyTIM would only ask again.
                            if (dataModel.data?.masterUserID.isNullOrEmpty())
                                // Because the account passed on is non-empty, the recursive
                                // verifyTIM call cannot reach requestIMAccountAPI again, so no
                                // request loop is possible.
                                onRequestFailedLoading(this@BaseActivity, url, context.getString(com.quaritix.reslib.R.string.str_data_null), false)
                            else verifyTIM(token, dataModel.data?.masterUserID ?: "",
                                    dataModel.data?.masterUserSig ?: "")
                        }
                        else -> onRequestFailedLoading(this@BaseActivity, url, model.msg, false, model.code)
                    }
                }

                override fun onFailure(throwable: Throwable, errorResponse: String?) {
                    super.onFailure(throwable, errorResponse)
                    // 1. 当前的网络请求是否出错
                    if (!NetworkHelper.isNetworkAvailable(context))
                        onRequestFailedLoading(this@BaseActivity, url, context.getString(com.quaritix.reslib.R.string.str_no_network), false)
                    // 2. 当前的网络请求后，远程服务器是否有应答
                    else onRequestFailedLoading(this@BaseActivity, url, context.getString(com.quaritix.reslib.R.string.str_server_no_response), false)
                }
            })
        }
    }

    /**
     * requestIMAccountAPI reads this before posting and again inside each handled code; a subclass
     * returning null stops both the request and the handling of the answer.
     */
    override fun obtainContext(): BaseActivity? = this
}
