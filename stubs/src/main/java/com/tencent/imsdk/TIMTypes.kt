// Stand-in for Tencent IM SDK 4.x value types and callbacks (TIMManager stand-in, see there).
package com.tencent.imsdk

import android.net.Uri

enum class TIMConversationType { C2C, Group }

/** A text message. */
class TIMMessage(val sender: String, val text: String, val isSelf: Boolean) {
    val timestamp: Long = System.currentTimeMillis()
    var conversation: TIMConversation? = null
        internal set
}

class TIMSdkConfig(val sdkAppId: Int)

class TIMOfflinePushSettings {
    var enabled = false
    var c2cMsgRemindSound: Uri? = null
    var groupMsgRemindSound: Uri? = null
}

/** A vendor push token with the business id the IM console gave that vendor. */
class TIMOfflinePushToken(val bussid: Long, val token: String)

interface TIMCallBack {
    fun onError(code: Int, desc: String)
    fun onSuccess()
}

interface TIMMessageListener {
    /** Returns true when the messages are consumed (no later listener gets them). */
    fun onNewMessages(msgs: MutableList<TIMMessage>): Boolean
}
