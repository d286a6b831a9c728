/*
 * Receives Meizu push callbacks and mostly logs them. A notification click also calls
 * IMHelper.notificationClick. A register-status callback stores the push ID in ThirdPushTokenMgr
 * and then calls setPushTokenToTIM. All other callbacks defer to the base class or do nothing.
 */
package com.quaritix.gphfix.receiver

import android.content.Context
import android.content.Intent
import android.util.Log

import com.quaritix.gphfix.im.IMHelper
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus

/**
 * 魅族推送消息接收器
 */
class MEIZUPushReceiver : MzPushMessageReceiver() {

    override fun onMessage(context: Context?, intent: Intent?) {
        // Forces intent and extras non-null, so a missing intent or an intent without extras
        // throws NullPointerException instead of logging.
        val message = intent!!.extras!!.toString()
        Log.i(TAG, "flyme3 onMessage = $message")
    }

    override fun onMessage(context: Context?, msg: String?) {
        // The !! makes a null msg throw rather than log; the three-argument overload below logs
        // null values as-is.
        Log.i(TAG, "onMessage method1 msg = ${msg!!}")
    }


    override fun onMessage(context: Context?, msg: String?, platformExtra: String?) {
        Log.i(TAG, "onMessage method2 msg = $msg, platformExtra = $platformExtra")
    }

    override fun onUpdateNotificationBuilder(pushNotificationBuilder: PushNotificationBuilder?) {
        super.onUpdateNotificationBuilder(pushNotificationBuilder)
    }

    override fun onNotificationClicked(context: Context?, mzPushMessage: MzPushMessage?) {
        // Both mzPushMessage and context are forced non-null, so a null either throws before
        // IMHelper.notificationClick runs.
        Log.i(TAG, "onNotificationClicked mzPushMessage " + mzPushMessage!!.toString())
        IMHelper.notificationClick(context!!)
    }

    override fun onNotificationArrived(context: Context?, mzPushMessage: MzPushMessage?) {
        super.onNotificationArrived(context, mzPushMessage)
    }

    override fun onNotificationDeleted(context: Context?, mzPushMessage: MzPushMessage?) {
        super.onNotificationDeleted(context, mzPushMessage)
    }

    override fun onNotifyMessageArrived(context: Context?, msg: String?) {
        super.onNotifyMessageArrived(context, msg)
    }

    /**
     * Empty overrides like this leave switch, alias, tag and unregister events unhandled; only
     * onRegisterStatus acts on registration.
     */
    override fun onPushStatus(context: Context, pushSwitchStatus: PushSwitchStatus) {

    }


    override fun onRegister(context: Context, pushId: String) {

    }

    // 注册成功后把推送 token 交给 IM
    override fun onRegisterStatus(context: Context, registerStatus: RegisterStatus) {
        Log.i(TAG, "onRegisterStatus token = ${registerStatus.pushId}")
        // The token is assigned on the shared instance before setPushTokenToTIM is called, so the
        // push ID is already in place when that call runs.
        ThirdPushTokenMgr.getInstance().thirdPushToken = registerStatus.pushId
        ThirdPushTokenMgr.getInstance().setPushTokenToTIM()
    }

    override fun onSubAliasStatus(context: Context, subAliasStatus: SubAliasStatus) {

    }

    override fun onSubTagsStatus(context: Context, subTagsStatus: SubTagsStatus) {

    }

    override fun onUnRegister(context: Context, success: Boolean) {

    }

    override fun onUnRegisterStatus(context: Context, unRegisterStatus: UnRegisterStatus) {

    }

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG = MEIZUPushReceiver::class.java.simpleName
    }

}
