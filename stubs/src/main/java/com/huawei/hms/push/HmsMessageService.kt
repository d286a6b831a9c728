// Stand-in for Huawei HMS Push Kit (com.huawei.hms.push): the push service is a host that is not rebuilt here.
// The app's service subclasses it; nothing here calls it (only a Huawei device's HMS Core would).
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: RemoteMessage?) {}

    open fun onNewToken(token: String?) {}
}

/** A data message: [data] is its payload. */
class RemoteMessage(val data: String?)
