/*
 * Shows the account's personal page: avatar and name, an unread badge, and entries that open other
 * screens. bindData wires the click handlers and then loads the page. The page reloads through
 * refreshPage when it is resumed or shown again. refreshPage starts two independent requests, a
 * GET for personal data and a POST for invitation team data, and both responses pass the same
 * chain of code checks. The personal result is stored in mPersonalDataModel and drawn by
 * bindLoginViews, while the team result is stored in myTBean and read only later by the invite and
 * team click handlers. A code of 500 goes to on500Error, any other non-zero code goes to
 * onRequestFailedLoading, and a 401 also calls onTokenLose.
 */
package com.quaritix.gphfix.main.mine

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.IMultipleStatusPage
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.login.LoginActivity
import com.quaritix.gphfix.login.WebActivity
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.main.mine.comment.CommentActivity
import com.quaritix.gphfix.main.mine.complaint.ComplaintActivity
import com.quaritix.gphfix.main.mine.notify.NotifyActivity
import com.quaritix.gphfix.main.mine.profile.ProfileActivity
import com.quaritix.gphfix.main.mine.setting.SettingActivity
import com.quaritix.gphfix.main.mine.team.MyTeamBean
import com.quaritix.gphfix.main.mine.team.MyTeamActivity
import com.quaritix.gphfix.main.mine.wallet.WalletActivity
import com.quaritix.gphfix.model.PersonalDataModel
import com.quaritix.gphfix.utils.SystemHelper
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.GlideHelper
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.quaritix.reslib.widget.HintDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.harvie1208.badgelib.BadgeHelper
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import kotlinx.android.synthetic.main.fragment_mine_gphfix.*
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk27.coroutines.onClick

class MineFragment : BaseFragment(), IMultipleStatusPage {
    private var jump = 0
    /**
     * Null until the first personal-data response passes every code check; bindLoginViews reads it
     * right after it is assigned.
     */
    var mPersonalDataModel: PersonalDataModel? = null

    override fun bindLayoutRes(): Int {
        return R.layout.fragment_mine_gphfix
    }

    override fun bindData() {
        iv_mine_setting.onClick {
            // Three-way split on the shared status string: "已认证" opens settings, "审核中" only shows
            // a waiting message, and any other value, including an empty or unset one, opens
            // ProfileActivity to fill in the profile.
            if(MainActivity.userStatus == "已认证") {
                startCheckedActivity<SettingActivity>()
            }else if(MainActivity.userStatus == "审核中"){
                showMsg("请耐心等待审核")
            }else {
                startCheckedActivity<ProfileActivity>()
            }
        }

        // Unlike the settings icon, the avatar opens SettingActivity whatever the status is.
        civ_mine.onClick {
            startCheckedActivity<SettingActivity>()
        }

        v_mine_wallet.onClick {
            startCheckedActivity<WalletActivity>()
        }

        v_mine_comment.onClick {
            startCheckedActivity<CommentActivity>()
        }
        tv_mine_yq.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Before the first successful team response myTBean is null, so the tap does
                // nothing. Later taps use the last stored result, even if a newer request failed.
                if(myTBean!=null){
                    // The invitation number and total commission from the team response are
                    // appended as query parameters of the invitation page URL.
                    val url="https://m.shop.example/InviteWorkers.html?installerNum="+myTBean!!.data?.invitationNumber+
                            "&installerIntegral="+myTBean!!.data?.totalCommission
                    val intent = Intent(activity, WebActivity::class.java)
                    intent.putExtra(WebActivity.AGREEMENT_URL, url)
                    intent.putExtra(WebActivity.AGREEMENT_TITLE, "邀请有礼")
                    activity?.startActivity(intent)
                }

            }
        })

        ll_mine_team.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if(myTBean!=null){
                    val intent = Intent(activity, MyTeamActivity::class.java)
                    // Only the invitation number is passed on, under the key "invitation";
                    // MyTeamActivity has to read that same key.
                    intent.putExtra("invitation", myTBean!!.data?.invitationNumber)
                    activity?.startActivity(intent)
                }

            }
        })

        tv_mine_verity.onClick {
            if(MainActivity.userStatus == "已认证") {
                // A verified account opens the profile with the edit type extra; the unverified
                // branch below opens it with no extra.
                startCheckedActivity<ProfileActivity>(ProfileActivity.TYPE_KEY to ProfileActivity.TYPE_EDIT)
            }else if(MainActivity.userStatus == "审核中"){
                showMsg("请耐心等待审核")
            }else {
                startCheckedActivity<ProfileActivity>()
            }

        }

        tv_mine_complaint.onClick {
            startCheckedActivity<ComplaintActivity>()
        }

        tv_mine_notify.onClick {
            startCheckedActivity<NotifyActivity>()
        }

        tv_mine_service.onClick {
            showServicePhoneDialog()
        }

        tv_main_logout.onClick {
            // The badge is cleared before logout starts, so it is 0 even if the logout callback
            // never runs.
            BadgeHelper.setCount(0, activity);
            accountLogout()
        }

        refreshPage() //初始化加载页面
    }

    override fun refreshPage() {
        // activity!! throws if the fragment is not attached, so every caller (bindData, onResume,
        // onHiddenChanged and the logout callback) must run while it is attached.
        if(!NetworkHelper.isNetworkAvailable(activity!!)){
            pageLoadFailed(getString(R.string.str_no_network))
            return
        }

        loadPage()  //加载页面
        // The two requests run in parallel with no ordering; each writes only its own field, so
        // either may finish first.
        requestQueryMasterInvitationDataTeamAPI()
    }

    /**
     * Any message other than the "not yet an installer" text is shown. That includes the no-network
     * message from refreshPage and every failure routed through onRequestFailed.
     */
    override fun pageLoadFailed(errorMsg: String?) {
        if(!errorMsg.equals("您还不是安装师傅，请申请入驻成为安装师傅")){
            showMsg(errorMsg)
        }
    }

    /**
     * Only a lost login (code 401) sends the user to LoginActivity and closes the host activity.
     */
    override fun onTokenLose() {
        startCheckedActivity<LoginActivity>()
        (activity as BaseActivity?)?.justFinish()
    }

    override fun pageLoadSucceed() {
        onPageLoaded()
    }

    /**
     * Failures from both the profile request and the team request end up here. A 401 is not shown:
     * onTokenLose follows it with the login redirect.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        if (jsonCode != 401) pageLoadFailed(msg)
    }

    private fun loadPage() {
        requestMineAPI()
    }

    private fun onPageLoaded() {
        bindLoginViews()
    }

    private fun bindLoginViews() {
        // The image argument is either the placeholder resource id, used when picImg is null or
        // empty, or the picImg URL string.
        GlideHelper.glide(activity, civ_mine, if(mPersonalDataModel?.data?.picImg.isNullOrEmpty()) R.mipmap.img_head else mPersonalDataModel?.data?.picImg!!)
        // Without a master name, the label is "用户" followed by the phone number.
        tv_mine_name.text = if(mPersonalDataModel?.data?.masterName.isNullOrEmpty()) "用户"+mPersonalDataModel?.data?.phone else mPersonalDataModel?.data?.masterName!!
    }

    private fun showServicePhoneDialog() {
        // The dialog is built only while the fragment has an activity; the right button dials the
        // same number the content shows.
        activity?.let {
            HintDialog.Builder(it, ContextCompat.getColor(activity!!, R.color.startup_color))
                    .addTitle("").addContent("0000-12345678-000")
                    .addRightButton("呼叫") {
                        SystemHelper.callPhone(activity!!, "0000-12345678-000")
                    }
                    .show()
        }
    }

    private fun accountLogout() {
        // After the logout callback shows its message, refreshPage runs again and reads the token
        // from AccountHelper once more.
        AccountHelper.logout(activity!!) { _, msg ->
            showMsg(msg)
            refreshPage()
        }
    }

    fun updateUnRead(count: String) {
        // The badge is reset first, so if parseInt throws NumberFormatException on a count that is
        // not digits with an optional trailing "+", the badge stays 0 and the label is left
        // untouched.
        BadgeHelper.setCount(0, activity);
        // count is empty, a decimal integer or "99+" (badge 99). "3" sets the badge to 3 and shows
        // "3". "" sets it to 0 and hides the label.
        if(!TextUtils.isEmpty(count)){
            BadgeHelper.setCount(Integer.parseInt(count.removeSuffix("+")), activity);
        }else{
            BadgeHelper.setCount(0, activity);
        }

        // The badge is set on the activity whatever state the fragment is in, but the label is a
        // view of this fragment, so it is only updated while the fragment is added.
        if (!isAdded) return
        if (count.isNotEmpty()) {
            tv_mine_un_read_count.visibility = View.VISIBLE
            tv_mine_un_read_count.text = count
        } else {
            tv_mine_un_read_count.visibility = View.GONE
        }
    }

    /**
     * Set only when a team response passes both code checks, and never cleared here, so it keeps
     * the last good result.
     */
    var myTBean: MyTeamBean? = null

    /**
     * 获取安装师傅邀请的团队信息
     */
    private fun requestQueryMasterInvitationDataTeamAPI() {
        val params = arrayOf<Pair<String, Any?>>(
            Pair("token", AccountHelper.getToken(activity))
        )

        params.requestGetTeam()
    }

    /**
     * 获取安装师傅邀请的团队信息
     */
    private fun Array<Pair<String, Any?>>.requestGetTeam() {
        obtainContext()?.let { context ->
            val api = "/installmasterinvitation/queryMasterInvitationData"
            val isLoading = false
            val requestParams = RequestParams()
            for (pair in this) {
                // Every parameter value must be a String or null, because this cast throws
                // ClassCastException on any other type.
                requestParams.put(pair.first, pair.second as String?)
            }
            val asyncHttpResponseHandler = object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseMsg: String?) {
                    super.onSuccess(statusCode, responseMsg)
                    // A null or empty body counts as a failure and reports the data-null string.
                    if (responseMsg.isNullOrEmpty()) {
                        onRequestFailedLoading(api, context.getString(R.string.str_data_null), isLoading)
                        return
                    }
                    Log.e(api, responseMsg)
                    // The raw body goes to cacheAPI before any code is checked, so bodies carrying
                    // error codes are passed on as well.
                    cacheAPI(api, responseMsg)

                    // The body is parsed twice: ResponseModel supplies code and msg for the checks
                    // below, and MyTeamBean holds the payload.
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel = try { Gson().fromJson(responseMsg, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // by lazy delays this second parse until the code-0 branch reads teamBean, so
                    // bodies with error codes are parsed only once.
                    val teamBean by lazy { Gson().fromJson(responseMsg, MyTeamBean::class.java) }

                    if (responseModel == null) {
                        onRequestFailedLoading(api, context.getString(R.string.str_data_error) + responseMsg, isLoading)
                        return
                    }
                    if (responseModel.code == 401) {
                        // If obtainContext returns null when the response arrives, the 401 is
                        // dropped with no message and no login redirect.
                        if (obtainContext() == null) return
                        onRequestFailedLoading(api, responseModel.msg, isLoading, responseModel.code)
                        onTokenLose()
                        return
                    }
                    if (responseModel.code == 500) {
                        if (obtainContext() == null) return
                        if (isLoading) {
                            WaitingLayerUtils.waitingDismiss()
                        }
                        on500Error(api, responseModel.msg, -1)
                        return
                    }
                    if (responseModel.code != 0) {
                        onRequestFailedLoading(api, responseModel.msg, isLoading, responseModel.code)
                        return
                    }
                    if (obtainContext() == null) return
                    if (isLoading) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    //返回正确结果
                    if (teamBean.code == 0) {
                        myTBean = teamBean

                    }
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    // Network availability is checked again when the failure happens, to choose
                    // between the no-network and no-server-response messages.
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(api, context.getString(R.string.str_no_network), isLoading)
                    } else {
                        onRequestFailedLoading(api, context.getString(R.string.str_server_no_response), isLoading)
                    }
                }
            }

            // The team request is a POST, while the personal request below is a GET; both send
            // only the token.
            HttpUtil.post(REQUEST_HOST + api, requestParams, asyncHttpResponseHandler)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshPage()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshPage()
            // The status label is refreshed from the shared status only when the fragment is shown
            // again, not in onResume.
            tv_mine_verity_status.setText(MainActivity.userStatus)
        }
    }

    /**
     * 安装师傅个人资料
     */
    private fun requestMineAPI() {
        val params = arrayOf<Pair<String, Any?>>(
            Pair("token", AccountHelper.getToken(activity))
        )

        params.requestGetMine()
    }

    /**
     * 安装师傅个人资料
     */
    private fun Array<Pair<String, Any?>>.requestGetMine() {
        obtainContext()?.let { context ->
            val api = "/installmaster/personalMsg"
            val isLoading = false
            val requestParams = RequestParams()
            for (pair in this) {
                requestParams.put(pair.first, pair.second as String?)
            }
            val asyncHttpResponseHandler = object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, responseMsg: String?) {
                    super.onSuccess(statusCode, responseMsg)
                    if (responseMsg.isNullOrEmpty()) {
                        onRequestFailedLoading(api, context.getString(R.string.str_data_null), isLoading)
                        return
                    }
                    Log.e(api, responseMsg)
                    cacheAPI(api, responseMsg)

                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val responseModel = try { Gson().fromJson(responseMsg, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Parsed lazily, only after the ResponseModel code is 0, so bodies with error
                    // codes never reach PersonalDataModel.
                    val personalDataModel by lazy { Gson().fromJson(responseMsg, PersonalDataModel::class.java) }

                    if (responseModel == null) {
                        onRequestFailedLoading(api, context.getString(R.string.str_data_error) + responseMsg, isLoading)
                        return
                    }
                    if (responseModel.code == 401) {
                        if (obtainContext() == null) return
                        onRequestFailedLoading(api, responseModel.msg, isLoading, responseModel.code)
                        onTokenLose()
                        return
                    }
                    if (responseModel.code == 500) {
                        if (obtainContext() == null) return
                        if (isLoading) {
                            WaitingLayerUtils.waitingDismiss()
                        }
                        on500Error(api, responseModel.msg, -1)
                        return
                    }
                    if (responseModel.code != 0) {
                        onRequestFailedLoading(api, responseModel.msg, isLoading, responseModel.code)
                        return
                    }
                    if (obtainContext() == null) return
                    if (isLoading) {
                        WaitingLayerUtils.waitingDismiss()
                    }
                    //返回正确结果
                    mPersonalDataModel = personalDataModel
                    pageLoadSucceed()
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)
                    Log.e("onFailure", content ?: "")
                    if (!NetworkHelper.isNetworkAvailable(context)) {
                        onRequestFailedLoading(api, context.getString(R.string.str_no_network), isLoading)
                    } else {
                        onRequestFailedLoading(api, context.getString(R.string.str_server_no_response), isLoading)
                    }
                }
            }

            // The token goes as a query parameter of the GET.
            HttpUtil.get(REQUEST_HOST + api, requestParams, asyncHttpResponseHandler)
        }
    }

    // Opens T only when the network is available, otherwise shows the no-network hint
    private inline fun <reified T : Activity> startCheckedActivity(vararg params: Pair<String, Any?>) {
        // activity!! needs the fragment attached; the extras are passed as they are to
        // AnkoInternals, which puts each pair into the started intent.
        if (!NetworkHelper.isNetworkAvailable(activity!!)) {
            showMsg(resources.getString(R.string.str_no_network))
        } else {
            AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)
        }
    }
}
