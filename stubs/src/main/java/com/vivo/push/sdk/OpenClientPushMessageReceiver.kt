// Stand-in for the vivo push SDK's receiver base (see com.vivo.push.PushClient).
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage

/** Base of the app's receiver: the vivo push service calls these. */
abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}

    open fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {}

    open fun onReceiveRegId(context: Context, regId: String) {}
}
