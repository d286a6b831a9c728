/*
 * Logs a user into the instant-messaging SDK, recovers from two of its login error codes, and logs
 * out again. login passes TUIKit an account and a signature, and failures arrive on a callback
 * that moves to the UI thread and branches on the error code. A session taken over elsewhere
 * (6208) is logged out. A refused signature (6206) sends a backend request, stores the reply
 * through recordIMInfo and calls login once more. Success turns on offline push and reports true
 * to the caller's listener, while logout clears the same stored keys through clearIMInfo and shuts
 * the kit down.
 */
package com.quaritix.gphfix.im

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log

import com.quaritix.gphfix.BaseApplication
import com.quaritix.gphfix.model.IMUserModel
import com.quaritix.gphfix.receiver.ThirdPushTokenMgr
import com.quaritix.reslib.R
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.IResponseAPI
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.signature.GenerateTestUserSig
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMOfflinePushSettings
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack

import org.jetbrains.anko.runOnUiThread

object IMHelper {

    /**
     * An empty userSig is replaced by a locally generated test signature, so a call with only an
     * account still reaches the SDK. The listener gets a success flag and a user-facing message,
     * and is called from inside runOnUiThread blocks.
     */
    fun login(context: Context, account: String, userSig: String = "", retried: Boolean = false, listener: (Boolean, String)->Unit = { _, _ -> }) {
        TUIKit.login(account, if (userSig.isEmpty()) GenerateTestUserSig.genTestUserSig(account) else userSig, object : IUIKitCallBack {
            override fun onError(module: String?, code: Int, desc: String) {
                // The SDK callback is moved to the UI thread so that the listener and the logout
                // hint can touch views.
                context.runOnUiThread {
                    Log.e("广品会：","登录错误：code="+code+"    desc="+desc)
                    when(code) {
                        6208 -> {   //用户已在其它设备登录
                            // Failure is reported at once, without waiting for logout to finish.
                            // Only logoutHint waits for logout's callback, and it runs whatever
                            // the outcome, since that callback ignores its flag.
                            logout(context) { _, _ ->
                                BaseApplication.logoutHint(context)
                            }
                            listener(false, "您的帐号已在其它设备登录")
                        }
                        // A signature fetched afresh is tried once; refused again, the login fails.
                        6206 -> if (retried) listener(false, "获取登录信息失败！") else {   //uerSig错误。调用后台接口
                            // onRequestFailed reports the generic "could not get login info"
                            // failure to the listener, and obtainContext hands back the context
                            // given to login.
                            val api = object : IResponseAPI {
                                override fun onRequestFailed(url: String, msg: String?, code: Int) {
                                    listener(false, "获取登录信息失败！")
                                }

                                override fun obtainContext(): Context? {
                                    return context
                                }
                            }
                            // The stored session token, read as "" when absent, is the only form
                            // parameter sent to the backend.
                            val params = arrayOf("token" to SharedPreferencesUtils.getParam(context, "token", "").toString())
                            val requestContext = api.obtainContext()
                            if (requestContext != null) {
                                val requestParams = RequestParams()
                                for (pair in params) {
                                    requestParams.put(pair.first, pair.second)
                                }
                                // The path is appended to REQUEST_HOST for the POST and also
                                // serves as the key passed to cacheAPI and to the failure helpers.
                                val url = "/installtencentIM/onlineChatByMaster"
                                val isLoading = false
                                HttpUtil.post(REQUEST_HOST + url, requestParams, object : AsyncHttpResponseHandler() {
                                    override fun onSuccess(statusCode: Int, content: String?) {
                                        super.onSuccess(statusCode, content)
                                        if (content.isNullOrEmpty()) {
                                            api.onRequestFailedLoading(url, requestContext.getString(R.string.str_data_null), isLoading)
                                            return
                                        }
                                        // Caching runs before any parsing, so a body that later
                                        // fails the code checks is still passed to cacheAPI.
                                        cacheAPI(url, content)
                                        // A body that is not JSON (an error page) parses to no model: the data error below.
                                        val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                                        // The body is parsed a second time, as IMUserModel, only
                                        // when entity is first read. That happens after every code
                                        // check has passed, so error replies are never parsed into
                                        // this model.
                                        val entity by lazy { Gson().fromJson(content, IMUserModel::class.java) }
                                        if (model == null) {
                                            api.onRequestFailedLoading(url, requestContext.getString(R.string.str_data_error) + content, isLoading)
                                            return
                                        }
                                        // A 401 means the token was refused: the failure goes out
                                        // with the server's message and code, and then onTokenLose
                                        // is called.
                                        if (model.code == 401) {
                                            if (api.obtainContext() == null) {
                                                return
                                            }
                                            api.onRequestFailedLoading(url, model.msg, isLoading, model.code)
                                            api.onTokenLose()
                                            return
                                        }
                                        // A 500 goes through on500Error with code -1 instead of
                                        // the generic failure path.
                                        if (model.code == 500) {
                                            if (api.obtainContext() == null) {
                                                return
                                            }
                                            if (isLoading) {
                                                WaitingLayerUtils.waitingDismiss()
                                            }
                                            api.on500Error(url, model.msg, -1)
                                            return
                                        }
                                        // Any other non-zero code is a server-side failure that
                                        // carries its own message and code.
                                        if (model.code != 0) {
                                            api.onRequestFailedLoading(url, model.msg, isLoading, model.code)
                                            return
                                        }
                                        if (api.obtainContext() == null) {
                                            return
                                        }
                                        if (isLoading) {
                                            WaitingLayerUtils.waitingDismiss()
                                        }

                                        if (entity == null) {
                                            listener(false, "获取登录信息失败！")
                                            return
                                        }
                                        // Worked case: login("a") with an empty signature fails
                                        // with 6206 while retried is false. The reply holds
                                        // masterUserID "b" and masterUserSig "s", which are stored
                                        // here, and then login("b", "s", true) runs. A second 6206
                                        // now ends with the failure message instead of another
                                        // request. If the reply lacks masterUserSig, the retry
                                        // falls back to a generated test signature for "b".
                                        recordIMInfo(context, entity)

                                        login(context, entity.data?.masterUserID ?: "", entity.data?.masterUserSig ?:"", true, listener)
                                    }

                                    override fun onFailure(error: Throwable, content: String?) {
                                        super.onFailure(error, content)
                                        // Separates a device with no network from a server that
                                        // did not answer, and picks the matching string resource
                                        // for the failure message.
                                        if (!NetworkHelper.isNetworkAvailable(requestContext)) {
                                            api.onRequestFailedLoading(url, requestContext.getString(R.string.str_no_network), isLoading)
                                            return
                                        }
                                        api.onRequestFailedLoading(url, requestContext.getString(R.string.str_server_no_response), isLoading)
                                    }
                                })
                            }
                        }
                        else -> {
                            // Every other code fails with the code embedded in the message.
                            listener(false, "登录失败, 错误码： $code")
                        }

                    }

                }
            }

            // The auto-login flag is saved first and the push token handed to the SDK. Then
            // offline push is enabled, using the default ringtone for both one-to-one and group
            // messages, and only after that does the listener report success.
            override fun onSuccess(data: Any?) {
                context.runOnUiThread {
                    SharedPreferencesUtils.setParam(context, Constants.AUTO_LOGIN, true)
                    ThirdPushTokenMgr.getInstance().setPushTokenToTIM()
                    val settings = TIMOfflinePushSettings()
                    settings.enabled = true
                    //设置新消息推送提醒的声音内容
                    settings.c2cMsgRemindSound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                    //设置群消息推送提醒的声音内容
                    settings.groupMsgRemindSound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                    TIMManager.getInstance().setOfflinePushSettings(settings)
                    TIMManager.getInstance()
                    listener(true, "登录成功")
                }
            }

        })
    }

    /**
     * On success the stored IM keys are cleared and the listener is told before TUIKit.unInit
     * runs. On failure nothing is cleared, and the message carries the SDK's code and description.
     */
    fun logout(context: Context, listener: (Boolean, String)->Unit = { _, _ -> }) {
        TIMManager.getInstance()
                .logout(object : TIMCallBack {
                    override fun onError(code: Int, desc: String) {
                        context.runOnUiThread {
                            listener(false, "logout fail: $code=$desc")
                        }
                    }

                    override fun onSuccess() {
                        context.runOnUiThread {
                            clearIMInfo(context)
                            listener(true, "登出成功")
                            TUIKit.unInit()
                    }
            }
        })
    }

    /**
     * 点击通知栏的跳转
     */

    fun notificationClick(context: Context) {

        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity,
        // such as one reached from a notification.
        context.startActivity(Intent(context, IMConversationActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Blanks the same four keys that recordIMInfo writes; it sets each to "" rather than removing
     * it.
     */
    internal fun clearIMInfo(context: Context) {
        SharedPreferencesUtils.setParam(context, "imAccount", "")
        SharedPreferencesUtils.setParam(context, "imSig", "")
        SharedPreferencesUtils.setParam(context, "imLog", "")
        SharedPreferencesUtils.setParam(context, "imNickName", "")
    }

    /**
     * Missing fields are stored as "". The nickname falls back to masterUserID and then to "", so
     * a reply with ID "b" and no nickName stores "b" as the nickname.
     */
    fun recordIMInfo(context: Context, model: IMUserModel) {
        SharedPreferencesUtils.setParam(context, "imAccount", model.data?.masterUserID ?: "")
        SharedPreferencesUtils.setParam(context, "imSig", model.data?.masterUserSig ?: "")
        SharedPreferencesUtils.setParam(context, "imLog", model.data?.picImg ?: "")
        SharedPreferencesUtils.setParam(context, "imNickName", model.data?.nickName ?: model.data?.masterUserID ?: "")
    }

}
