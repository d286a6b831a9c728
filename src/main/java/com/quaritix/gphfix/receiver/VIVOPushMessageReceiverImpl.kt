/*
 * Receives vivo push callbacks. A notification tap is forwarded to IMHelper.notificationClick, and
 * a new registration id is handed to ThirdPushTokenMgr.
 */
package com.quaritix.gphfix.receiver

import android.content.Context
import android.util.Log

import com.quaritix.gphfix.im.IMHelper
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VIVOPushMessageReceiverImpl : OpenClientPushMessageReceiver() {

    override fun onNotificationMessageClicked(context: Context, upsNotificationMessage: UPSNotificationMessage) {
        Log.i(TAG, "onNotificationMessageClicked upsNotificationMessage $upsNotificationMessage")
        IMHelper.notificationClick(context)
    }

    override fun onReceiveRegId(context: Context, regId: String) {
        Log.i(TAG, "onReceiveRegId = $regId")
        // The token is set before setPushTokenToTIM runs, so that call sees the new id.
        ThirdPushTokenMgr.getInstance().setThirdPushToken(regId)
        ThirdPushTokenMgr.getInstance().setPushTokenToTIM()
    }

    companion object {
        private val TAG = VIVOPushMessageReceiverImpl::class.java.simpleName
    }
}
