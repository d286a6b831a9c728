// Stand-in for Tencent TUIKit 4.x ChatInfo (see com.tencent.qcloud.tim.uikit.TUIKit): whom a chat is with.
package com.tencent.qcloud.tim.uikit.modules.chat.base

import com.tencent.imsdk.TIMConversationType
import java.io.Serializable

class ChatInfo : Serializable {
    var type: TIMConversationType = TIMConversationType.C2C
    var id: String? = null
    var chatName: String? = null
}
