/*
 * Receives HMS push callbacks. Incoming messages are only logged. Each new token is logged and
 * passed to the ThirdPushTokenMgr singleton: first set, then forwarded through setPushTokenToTIM.
 */
package com.quaritix.gphfix.service

import android.util.Log

import com.quaritix.gphfix.receiver.ThirdPushTokenMgr
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class IMHmsService : HmsMessageService() {
    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        Log.e("IMHmsService", "msg = ${message?.data}")
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        Log.e("IMHmsService", "onToken = $token")
        ThirdPushTokenMgr.getInstance().setThirdPushToken(token)
        ThirdPushTokenMgr.getInstance().setPushTokenToTIM()
    }
}
