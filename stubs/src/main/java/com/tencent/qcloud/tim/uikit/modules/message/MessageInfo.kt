// Stand-in for Tencent TUIKit 4.x MessageInfo (see com.tencent.qcloud.tim.uikit.TUIKit): a text message as the kit shows it.
package com.tencent.qcloud.tim.uikit.modules.message

class MessageInfo {
    /** the text */
    var extra: Any? = null
    var fromUser: String? = null
    var isSelf = false
    var msgTime = 0L
}

internal fun com.tencent.imsdk.TIMMessage.toMessageInfo() = MessageInfo().also {
    it.extra = text
    it.fromUser = sender
    it.isSelf = isSelf
    it.msgTime = timestamp
}
