/*
 * Runs the settings screen for the current account. Row taps open sub-fragments through the host's
 * GPHFragmentManager or start other activities. Each onResume reads the notification state and
 * calls refreshPage, which sends a personal-data GET using the stored token. The response handler
 * stores the parsed model in mPersonalDataModel and calls pageLoadSucceed to render it; a model
 * without data hides the personal section and the logout button instead. Cancelling the account
 * takes two confirmation dialogs before a POST, and a successful POST ends in the same
 * logoutAccount used by the logout button.
 */
package com.quaritix.gphfix.main.mine.setting.fragment

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.base.IMultipleStatusPage
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.login.LoginActivity
import com.quaritix.gphfix.main.mine.setting.BalancePayPwSettingActivity
import com.quaritix.gphfix.main.mine.setting.SettingActivity
import com.quaritix.gphfix.model.PersonalDataModel
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.GlideHelper
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.StringHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.quaritix.reslib.widget.CustomImageView
import com.quaritix.reslib.widget.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

class SettingFragment : BaseFragment(), IMultipleStatusPage {
    /**
     * Result of the last areNotificationsEnabled check. It picks the status label and also the
     * wording and button of the notification dialog, so it is only as current as the last
     * onResume.
     */
    private var isNotifyOpened = false
    /**
     * Stays null when the host is not a SettingActivity or has no manager; every openFragment call
     * goes through ?., so those taps then do nothing.
     */
    private var mFragmentManager: GPHFragmentManager? = null

    /**
     * Set only by a response with code 0. It also supplies the avatar and name handed to
     * UserEditFragment, which gets empty strings before the first successful load.
     */
    private var mPersonalDataModel: PersonalDataModel? = null

    companion object {
        /**
         * Lives in the companion, so it outlives this fragment and is shared by every instance. It
         * holds the hideImportantMsg form of the phone from the last successful load and stays ""
         * until then.
         */
        var USER_PHONE: String = ""
    }

    override fun bindLayoutRes(): Int {
        return R.layout.fragment_setting
    }

    override fun initData() {
        // A safe cast: a host of any other type, or no host, leaves mFragmentManager null.
        val settingActivity = activity as SettingActivity?
        mFragmentManager = settingActivity?.getGPHFragmentManager()
    }

    override fun bindData() {
        // toolbar
        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "设置"

        // The model is read when the row is tapped, not when the listener is bound, so the editor
        // gets the most recently loaded avatar and name.
        requireView().findViewById<ConstraintLayout>(R.id.cl_setting_user_info).onClick {
            mFragmentManager?.openFragment(
                UserEditFragment.newInstance(
                    mPersonalDataModel?.data?.picImg ?: "",
                    mPersonalDataModel?.data?.masterName ?: ""
                )
            )
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_setting_wx).onClick {
            mFragmentManager?.openFragment(SettingBindFragment.newInstance(SettingBindFragment.TYPE_WX))
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_setting_ali).onClick {
            mFragmentManager?.openFragment(SettingBindFragment.newInstance(SettingBindFragment.TYPE_ALI))
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_setting_pay).onClick {
            // Connectivity is checked before the activity starts; with no network only the
            // no-network message is shown.
            if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                showMsg(resources.getString(R.string.str_no_network))
            } else {
                AnkoInternals.internalStartActivity(
                    requireActivity(), BalancePayPwSettingActivity::class.java, arrayOf<Pair<String, Any?>>()
                )
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_edit_pwd).onClick {
            // The password row reuses LoginActivity, passing KEY_TYPE = TYPE_FORGET as the only
            // extra.
            val pairs = arrayOf<Pair<String, Any?>>(LoginActivity.KEY_TYPE to LoginActivity.TYPE_FORGET)
            if (!NetworkHelper.isNetworkAvailable(activity!!)) {
                showMsg(resources.getString(R.string.str_no_network))
            } else {
                AnkoInternals.internalStartActivity(requireActivity(), LoginActivity::class.java, pairs)
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_setting_notify).onClick {
            showOpenNotifyDialog()
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_about_us).onClick {
            mFragmentManager?.openFragment(AboutUsFragment())
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_cancel_account).onClick {
            cancelAccount()
        }
        requireView().findViewById<TextView>(R.id.tv_setting_logout).onClick {
            logoutAccount()
        }
    }

    private fun updateNotifyData() {
        // Reads the system setting fresh on each call; the label shows 已开启 when notifications are
        // enabled and 未开启 otherwise.
        isNotifyOpened = NotificationManagerCompat.from(activity!!).areNotificationsEnabled()
        requireView().findViewById<TextView>(R.id.tv_setting_notify_state).text =
            if (isNotifyOpened) "已开启" else "未开启"
    }

    /**
     * Refreshing always re-requests from the network rather than re-rendering the stored model.
     */
    override fun refreshPage() {
        loadPage()
    }

    /**
     * errorMsg is ignored; whatever the cause, the personal section and the logout button are
     * hidden.
     */
    override fun pageLoadFailed(errorMsg: String?) {
        requireView().findViewById<RelativeLayout>(R.id.rl_setting_part_personal).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_setting_logout).visibility = View.GONE
    }

    /**
     * Renders whatever model the last accepted response stored.
     */
    override fun pageLoadSucceed() {
        onPageLoaded(mPersonalDataModel)
    }

    private fun loadPage() {
        // The token is read from SharedPreferences under "token". When none is stored, the ""
        // default is converted and still sent as the token parameter.
        requestPersonalDataAPI(SharedPreferencesUtils.getParam(activity, "token", "").toString())
    }

    private fun onPageLoaded(personalModel: PersonalDataModel?) {
        val data = personalModel?.data
        // A code-0 response whose payload has no data is handled exactly like a failed load.
        if (data == null) {
            pageLoadFailed(null)
            return
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_setting_part_personal).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_setting_logout).visibility = View.VISIBLE
        val userIcon: ImageView = requireView().findViewById<CustomImageView>(R.id.civ_setting_user_ic)
        // An empty picImg falls back to the bundled img_head image.
        if (data.picImg.isNotEmpty()) {
            GlideHelper.glide(activity, userIcon, data.picImg)
        } else {
            GlideHelper.glide(activity, userIcon, R.mipmap.img_head)
        }
        requireView().findViewById<TextView>(R.id.tv_setting_user_name).text = data.masterName
        // USER_PHONE is updated before it is displayed, so readers of the companion and this
        // screen show the same text.
        USER_PHONE = StringHelper.hideImportantMsg(data.phone)
        requireView().findViewById<TextView>(R.id.tv_setting_user_account).text = "手机号：$USER_PHONE"
        // An empty openId or alipayPayeeAccount shows 未绑定; otherwise the hideImportantMsg form of
        // the value is shown.
        requireView().findViewById<TextView>(R.id.tv_setting_account_wx_state).text =
            if (data.openId.isEmpty()) "未绑定" else StringHelper.hideImportantMsg(data.openId)
        requireView().findViewById<TextView>(R.id.tv_setting_account_ali_state).text =
            if (data.alipayPayeeAccount.isEmpty()) "未绑定" else StringHelper.hideImportantMsg(data.alipayPayeeAccount)
    }

    private fun showOpenNotifyDialog() {
        // Returns early when detached, which the following activity!! uses depend on.
        if (activity == null) {
            return
        }
        val color = ContextCompat.getColor(activity!!, R.color.startup_color)
        // When notifications are on, the dialog asks about closing them and the right button reads
        // 关闭; when off, it asks about opening them and reads 打开. Either way the button calls
        // openNotification only if the host is a BaseActivity.
        HintDialog.Builder(activity!!, color).addTitle("提示")
            .addContent(if (isNotifyOpened) "是否去关闭消息通知？" else "是否去打开消息通知？")
            .addLeftButton("取消")
            .addRightButton(if (isNotifyOpened) "关闭" else "打开") {
                (activity as BaseActivity?)?.openNotification()
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // The notification state is read before the refresh so the label matches the system
        // setting each time the screen returns; the profile is then re-requested on every resume.
        updateNotifyData()
        refreshPage()
    }

    private fun logoutAccount() {
        // The callback's first argument is ignored: the message is shown and the screen is popped
        // whatever the result.
        AccountHelper.logout(activity!!) { _, msg ->
            showMsg(msg)
            activity?.onBackPressed()
        }
    }

    private fun cancelAccount() {
        // Two dialogs run in sequence, a confirmation and then a warning built from
        // fix_cancel_account_content. Only the warning's 申请注销 button sends the request, and either
        // dialog can be dismissed with back or an outside touch.
        HintDialog.Builder(activity!!)
            .addTitle("提示")
            .addContent("是否确认注销账号？")
            .addCanceledOnTouchOutside(true)
            .addCancelable(true)
            .addLeftButton("取消")
            .addRightButton("注销") {
                HintDialog.Builder(activity!!).addTitle("警告")
                    .addContent(getString(R.string.fix_cancel_account_content))
                    .addCancelable(true)
                    .addCanceledOnTouchOutside(true)
                    .addLeftButton("取消")
                    .addRightButton("申请注销") {
                        requestCancelAccountAPI()
                    }
                    .show()
            }
            .show()
    }

    private fun requestPersonalDataAPI(token: String) {
        // A path that is appended to REQUEST_HOST.
        val url = "/installmaster/personalMsg"
        val pairs = arrayOf("token" to token)
        val context = obtainContext()
        // When obtainContext returns null, no request is sent and no failure is reported, so the
        // page is left as it was.
        if (context != null) {
            val params = RequestParams()
            // Copies each name/value pair into the request parameters; here that is just the
            // token.
            for (pair in pairs) {
                params.put(pair.first, pair.second)
            }
            HttpUtil.get(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseBody: String?) {
                    super.onSuccess(statusCode, responseBody)
                    // A null or empty body is reported as missing data. This request passes false
                    // as the fourth argument, where the cancel request passes true.
                    if (responseBody == null || responseBody.isEmpty()) {
                        onRequestFailedLoading(
                            this@SettingFragment, url,
                            context.getString(com.quaritix.reslib.R.string.str_data_null), false
                        )
                        return
                    }
                    Log.e(url, responseBody)
                    // The handler object, not the fragment, is passed to cacheAPI here.
                    cacheAPI(this, url, responseBody)
                    // The body is parsed twice. ResponseModel supplies code and msg for the checks
                    // below, and PersonalDataModel supplies the payload kept on success.
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel: ResponseModel? = try { Gson().fromJson(responseBody, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Because it is lazy, the second parse runs only when the success path reads
                    // it after code 0. Error responses are never parsed as PersonalDataModel.
                    val personalDataModel: PersonalDataModel? by
                        lazy { Gson().fromJson(responseBody, PersonalDataModel::class.java) }
                    if (responseModel == null) {
                        onRequestFailedLoading(
                            this@SettingFragment, url,
                            context.getString(com.quaritix.reslib.R.string.str_data_error) + responseBody, false
                        )
                        return
                    }
                    // Code 401 reports the server message and code, then calls onTokenLose. A
                    // detached fragment gets neither.
                    if (responseModel.code == 401) {
                        if (this@SettingFragment.obtainContext() == null) {
                            return
                        }
                        onRequestFailedLoading(this@SettingFragment, url, responseModel.msg, false, responseModel.code)
                        this@SettingFragment.onTokenLose()
                        return
                    }
                    // Code 500 goes to on500Error with -1 instead of onRequestFailedLoading.
                    if (responseModel.code == 500) {
                        if (this@SettingFragment.obtainContext() == null) {
                            return
                        }
                        this@SettingFragment.on500Error(url, responseModel.msg, -1)
                        return
                    }
                    // Any other non-zero code is reported with the server's msg and code and
                    // leaves mPersonalDataModel unchanged.
                    if (responseModel.code != 0) {
                        onRequestFailedLoading(this@SettingFragment, url, responseModel.msg, false, responseModel.code)
                        return
                    }
                    // This last context check stops a fragment that detached during the request
                    // from storing or rendering the result.
                    if (this@SettingFragment.obtainContext() == null) {
                        return
                    }
                    mPersonalDataModel = personalDataModel
                    pageLoadSucceed()
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    Log.e("onFailure", content ?: "")
                    // Connectivity is checked when the failure arrives, to choose between the
                    // no-network and the server-no-response message.
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(
                            this@SettingFragment, url,
                            context.getString(com.quaritix.reslib.R.string.str_no_network), false
                        )
                        return
                    }
                    onRequestFailedLoading(
                        this@SettingFragment, url,
                        context.getString(com.quaritix.reslib.R.string.str_server_no_response), false
                    )
                }
            })
        }
    }

    private fun requestCancelAccountAPI() {
        val url = "/user/logoutAccount"
        // The token comes from the same SharedPreferences key as for the personal-data request.
        val pairs = arrayOf("token" to SharedPreferencesUtils.getParam(activity, "token", "").toString())
        val context = obtainContext()
        if (context != null) {
            // The waiting layer is shown before sending. It is dismissed here only on the 500 and
            // success paths; every other path passes true to onRequestFailedLoading.
            WaitingLayerUtils.waitingShow(context)
            val params = RequestParams()
            for (pair in pairs) {
                params.put(pair.first, pair.second)
            }
            HttpUtil.post(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseBody: String?) {
                    super.onSuccess(statusCode, responseBody)
                    if (responseBody == null || responseBody.isEmpty()) {
                        onRequestFailedLoading(
                            this@SettingFragment, url,
                            context.getString(com.quaritix.reslib.R.string.str_data_null), true
                        )
                        return
                    }
                    Log.e(url, responseBody)
                    cacheAPI(this, url, responseBody)
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel: ResponseModel? = try { Gson().fromJson(responseBody, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    if (responseModel == null) {
                        onRequestFailedLoading(
                            this@SettingFragment, url,
                            context.getString(com.quaritix.reslib.R.string.str_data_error) + responseBody, true
                        )
                        return
                    }
                    if (responseModel.code == 401) {
                        if (this@SettingFragment.obtainContext() == null) {
                            return
                        }
                        onRequestFailedLoading(this@SettingFragment, url, responseModel.msg, true, responseModel.code)
                        this@SettingFragment.onTokenLose()
                        return
                    }
                    if (responseModel.code == 500) {
                        if (this@SettingFragment.obtainContext() == null) {
                            return
                        }
                        // The waiting layer is dismissed before on500Error takes over.
                        WaitingLayerUtils.waitingDismiss()
                        this@SettingFragment.on500Error(url, responseModel.msg, -1)
                        return
                    }
                    if (responseModel.code != 0) {
                        onRequestFailedLoading(this@SettingFragment, url, responseModel.msg, true, responseModel.code)
                        return
                    }
                    if (this@SettingFragment.obtainContext() == null) {
                        return
                    }
                    // On success the server's msg is shown, and then logoutAccount shows its own
                    // message and pops the screen.
                    WaitingLayerUtils.waitingDismiss()
                    showMsg(responseModel.msg)
                    logoutAccount()
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    // Unlike the personal-data request, this failure handler writes no log; it
                    // only picks the no-network or server-no-response message.
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(
                            this@SettingFragment, url,
                            context.getString(com.quaritix.reslib.R.string.str_no_network), true
                        )
                        return
                    }
                    onRequestFailedLoading(
                        this@SettingFragment, url,
                        context.getString(com.quaritix.reslib.R.string.str_server_no_response), true
                    )
                }
            })
        }
    }
}
