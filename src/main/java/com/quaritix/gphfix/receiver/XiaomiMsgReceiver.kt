/*
 * Receives Xiaomi MiPush callbacks. Pass-through and arrival events are only logged, a tap goes to
 * IMHelper.notificationClick, and each registration result passes the kept regId to
 * ThirdPushTokenMgr.
 */
package com.quaritix.gphfix.receiver

import android.content.Context
import android.util.Log

import com.quaritix.gphfix.im.IMHelper
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaomiMsgReceiver : PushMessageReceiver() {
    /**
     * Last successful registration id; stays null until one arrives on this instance.
     */
    private var mRegId: String? = null

    override fun onReceivePassThroughMessage(context: Context?, miPushMessage: MiPushMessage?) {
        Log.d(TAG, "onReceivePassThroughMessage is called. ")
    }

    override fun onNotificationMessageClicked(context: Context?, miPushMessage: MiPushMessage?) {
        Log.d(TAG, "onNotificationMessageClicked miPushMessage ${miPushMessage!!.toString()}")
        // A null context or message fails these !! assertions, and nothing here catches the
        // exception.
        IMHelper.notificationClick(context!!)
    }

    override fun onNotificationMessageArrived(context: Context?, miPushMessage: MiPushMessage?) {
        Log.d(TAG, "onNotificationMessageArrived is called. ")
    }

    override fun onReceiveRegisterResult(context: Context?, miPushCommandMessage: MiPushCommandMessage?) {
        Log.d(TAG, "onReceiveRegisterResult is called. " + miPushCommandMessage!!.toString())
        val command = miPushCommandMessage.command
        val arguments = miPushCommandMessage.commandArguments
        // First command argument, or null when the list is null or empty; on a successful register
        // command it becomes mRegId.
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        if ("register" == command) {
            // 0 is the success result code
            if (miPushCommandMessage.resultCode == 0L) {
                mRegId = cmdArg1
            }
        }
        Log.d(TAG, "cmd: $command | arg: $cmdArg1 | result: ${miPushCommandMessage.resultCode} | reason: ${miPushCommandMessage.reason}")
        Log.d(TAG, "regId: $mRegId")
        // Runs for every result, failures too, so the previously kept mRegId (possibly null) is
        // passed on again.
        ThirdPushTokenMgr.getInstance().setThirdPushToken(mRegId)
        ThirdPushTokenMgr.getInstance().setPushTokenToTIM()
    }

    override fun onCommandResult(context: Context?, miPushCommandMessage: MiPushCommandMessage?) {
        // Only delegates to the SDK's default handling.
        super.onCommandResult(context, miPushCommandMessage)
    }

    companion object {
        private val TAG = XiaomiMsgReceiver::class.java.simpleName
    }
}
