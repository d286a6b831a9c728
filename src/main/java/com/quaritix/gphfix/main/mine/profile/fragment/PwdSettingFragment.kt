/*
 * Collects a new password, or lets the user skip it, then posts the whole profile model held by
 * ProfileActivity as form parameters to the apply endpoint. Both buttons end in requestApplyAPI.
 * The modify path first checks that the two entries are non-empty and equal, then writes them into
 * the shared model. The response handler parses the body into a ResponseModel and branches on its
 * code: 0 shows a dialog that finishes the activity, 401 reports the failure and calls
 * onTokenLose, 500 goes to on500Error, and any other code is reported as a failed request. A
 * waiting layer is shown before posting; this code dismisses it itself only on the 0 and 500
 * paths.
 */
package com.quaritix.gphfix.main.mine.profile.fragment

import android.util.Log
import android.widget.EditText
import android.widget.TextView

import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.mine.profile.ProfileActivity
import com.quaritix.gphfix.model.ProfileModel
import com.quaritix.gphfix.widget.BlackHintDialog
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.StringHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import org.jetbrains.anko.find
import org.jetbrains.anko.sdk27.coroutines.onClick

class PwdSettingFragment : BaseFragment() {

  override fun bindData() {
    // Modify validates and stores the password first; skip sends the model with whatever password
    // fields it already holds.
    requireView().find<TextView>(R.id.tv_pwd_setting_modify).onClick { uploadProfile() }
    requireView().find<TextView>(R.id.tv_pwd_setting_skip).onClick { skipModify() }
  }

  override fun bindLayoutRes(): Int = R.layout.fragment_pwd_setting
  override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
    showMsg(msg)
  }
  private fun uploadProfile(){
    val pwd1 = requireView().find<EditText>(R.id.et_pwd_setting_pwd1).text.toString()
    val pwd2 = requireView().find<EditText>(R.id.et_pwd_setting_pwd2).text.toString()
    // The empty check runs first, so two empty fields report emptiness rather than a mismatch.
    if (pwd1.isEmpty() || pwd2.isEmpty()){
      showMsg("密码不可为空！")
      return
    }
    if (pwd1 != pwd2){
      showMsg("确认密码输入不一致！")
      return
    }
    // A null activity means there is no profile model to send, so the request is not attempted.
    val act = getActivity() as ProfileActivity?
    if (act == null){
      showMsg("入驻失败，请联系客服！")
      return
    }
    // Stored on the shared model so that the default profileModel argument of requestApplyAPI
    // picks these values up.
    act.getProfileModel().password = pwd1
    act.getProfileModel().confirmPassword = pwd2
    requestApplyAPI(act)
  }
  private fun skipModify(){
    val act = getActivity() as ProfileActivity?
    if (act == null){
      showMsg("入驻失败，请联系客服！")
      return
    }
    requestApplyAPI(act)
  }
  /**
   * The default argument is evaluated at call time, so values written to the activity's model just
   * before the call are included.
   */
  private fun requestApplyAPI(profileActivity: ProfileActivity, profileModel: ProfileModel = profileActivity.getProfileModel()){
    // Each pair keeps a nullable value and is passed to RequestParams.put unchanged; age is sent
    // as its string form, so 5 becomes "5".
    val arrayPair = arrayOf<Pair<String, String?>>()
      .plus("token" to AccountHelper.getToken(getActivity()!!))
      .plus("masterName" to profileModel.name)
      .plus("idCard" to profileModel.number)
      .plus("idCardImg" to profileModel.idCardImg)
      .plus("idCardImgBack" to profileModel.idCardImgBack)
      .plus("idCardImgHand" to profileModel.idCardImgHand)
      .plus("contact" to profileModel.phone)
      .plus("detailedAddress" to profileModel.address)
      .plus("workingYears" to profileModel.age.toString())
      .plus("type" to profileModel.type)
      .plus("workType" to profileModel.workType)
      .plus("skill" to StringHelper.array2String(profileModel.skills!!,","))
      .plus("province" to profileModel.province)
      .plus("provinceAdcode" to profileModel.provinceAdCode)
      .plus("city" to profileModel.city)
      .plus("cityAdcode" to profileModel.cityAdCode)
      .plus("area" to profileModel.area)
      .plus("areaAdcode" to profileModel.areaAdCode)
      .plus("password" to profileModel.password)
      .plus("confirmPassword" to profileModel.confirmPassword)
    // Returning before the waiting layer is shown leaves nothing on screen to dismiss.
    val context = obtainContext() ?: return
    WaitingLayerUtils.waitingShow(context)
    val params = RequestParams()
    arrayPair.forEach {
      params.put(it.first, it.second)
    }
    val url = "/installmaster/apply"
    HttpUtil.post(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
      override fun onSuccess(statusCode: Int, content: String?) {
        super.onSuccess(statusCode, content)
        // An empty or null body is reported as missing data, and it is neither cached nor parsed.
        if (content.isNullOrEmpty()) {
          this@PwdSettingFragment.onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_null), true)
          return
        }
        Log.e(url, content)
        // The body is cached under the relative url before parsing, so even a body that fails to
        // parse is cached.
        cacheAPI(url, content)
        // A body that is not JSON (an error page) parses to no model: the data error below.
        val model: ResponseModel? = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
        if (model == null) {
          this@PwdSettingFragment.onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_error) + content, true)
          return
        }
        when (model.code) {
          401 -> {
            // The context is checked again because the callback can arrive after the fragment has
            // lost its context.
            if (obtainContext() == null) return
            this@PwdSettingFragment.onRequestFailedLoading(url, model.msg, true, model.code)
            onTokenLose()
          }
          500 -> {
            if (obtainContext() == null) return
            WaitingLayerUtils.waitingDismiss()
            on500Error(url, model.msg, -1)
          }
          0 -> {
            if (obtainContext() == null) return
            WaitingLayerUtils.waitingDismiss()
            // The activity closes only when the dialog's finish listener runs, not when the dialog
            // first appears.
            BlackHintDialog.Builder(getActivity()!!)
                .addFinishListener {
                  profileActivity.justFinish()
                }
                .show(model.msg)
          }
          else -> this@PwdSettingFragment.onRequestFailedLoading(url, model.msg, true, model.code)
        }
      }

      override fun onFailure(throwable: Throwable, content: String?) {
        super.onFailure(throwable, content)
        // On failure, network availability picks the message: no network, or server gave no
        // response.
        if (!NetworkHelper.isNetworkAvailable(context)) {
          this@PwdSettingFragment.onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_no_network), true)
          return
        }
        this@PwdSettingFragment.onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_server_no_response), true)
      }
    })
  }
}
