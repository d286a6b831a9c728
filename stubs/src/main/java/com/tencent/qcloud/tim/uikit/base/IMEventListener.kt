// Stand-in for Tencent TUIKit 4.x callbacks (see com.tencent.qcloud.tim.uikit.TUIKit).
package com.tencent.qcloud.tim.uikit.base

import com.tencent.imsdk.TIMConversation

/** Kit-wide IM events: the account signed in elsewhere, the conversation list changed. */
abstract class IMEventListener {
    open fun onForceOffline() {}

    open fun onRefreshConversation(conversations: MutableList<TIMConversation>?) {}
}

interface IUIKitCallBack {
    fun onSuccess(data: Any?)

    fun onError(module: String?, errCode: Int, errMsg: String)
}
