// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk): the push service is a host that is not rebuilt here.
// registerPush records the app's keys; nothing here sends to the receiver (only a Xiaomi device's service would).
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

object MiPushClient {
    var appId: String? = null
        private set
    var appKey: String? = null
        private set

    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
        this.appId = appId
        this.appKey = appKey
    }
}

/** Base of the app's receiver: the MiPush service calls these. */
abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}

    open fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {}

    open fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {}

    open fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {}

    open fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {}

    open fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {}
}

class MiPushMessage(val title: String?, val content: String?) {
    override fun toString() = "MiPushMessage{title=$title, content=$content}"
}

class MiPushCommandMessage(val command: String?, val commandArguments: List<String>?, val resultCode: Long, val reason: String?) {
    override fun toString() = "MiPushCommandMessage{command=$command, resultCode=$resultCode, reason=$reason, commandArguments=$commandArguments}"
}
