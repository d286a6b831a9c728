// Stand-in for Tencent TUIKit 4.x ConversationInfo (see com.tencent.qcloud.tim.uikit.TUIKit): one row of the conversation list.
package com.tencent.qcloud.tim.uikit.modules.conversation.base

import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo

class ConversationInfo {
    /** the peer's id */
    var id: String? = null
    var title: String? = null
    var isGroup = false
    var isTop = false
    var unRead = 0
    var lastMessage: MessageInfo? = null
}
