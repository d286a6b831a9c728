// Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk): the push service is a host that is not rebuilt here.
// register records the app's keys; nothing here sends to the receiver (only a Meizu device's service would).
package com.meizu.cloud.pushsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus

object PushManager {
    var appId: String? = null
        private set
    var appKey: String? = null
        private set

    @JvmStatic
    fun register(context: Context, appId: String, appKey: String) {
        this.appId = appId
        this.appKey = appKey
    }
}

/** Base of the app's receiver: the Meizu push service calls these. */
abstract class MzPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}

    open fun onMessage(context: Context?, intent: Intent?) {}

    open fun onMessage(context: Context?, message: String?) {}

    open fun onMessage(context: Context?, message: String?, platformExtra: String?) {}

    open fun onUpdateNotificationBuilder(pushNotificationBuilder: PushNotificationBuilder?) {}

    open fun onNotificationClicked(context: Context?, mzPushMessage: MzPushMessage?) {}

    open fun onNotificationArrived(context: Context?, mzPushMessage: MzPushMessage?) {}

    open fun onNotificationDeleted(context: Context?, mzPushMessage: MzPushMessage?) {}

    open fun onNotifyMessageArrived(context: Context?, message: String?) {}

    abstract fun onPushStatus(context: Context, pushSwitchStatus: PushSwitchStatus)

    abstract fun onRegister(context: Context, pushId: String)

    abstract fun onRegisterStatus(context: Context, registerStatus: RegisterStatus)

    abstract fun onSubAliasStatus(context: Context, subAliasStatus: SubAliasStatus)

    abstract fun onSubTagsStatus(context: Context, subTagsStatus: SubTagsStatus)

    abstract fun onUnRegister(context: Context, success: Boolean)

    abstract fun onUnRegisterStatus(context: Context, unRegisterStatus: UnRegisterStatus)
}
