// Stand-in for Tencent IM SDK 4.x TIMConversation: a conversation kept in memory (see TIMManager).
package com.tencent.imsdk

class TIMConversation internal constructor(val type: TIMConversationType, val peer: String) {
    private val mMessages = ArrayList<TIMMessage>()
    internal var mUnread = 0L
    /** pinned by the UI kit (TUIKit keeps this per conversation) */
    internal var mTop = false
    /** the name the UI kit showed for this chat */
    internal var mTitle: String? = null

    val unreadMessageNum: Long
        get() = mUnread

    /** Messages, oldest first. */
    fun getMessages(): List<TIMMessage> = ArrayList(mMessages)

    fun getLastMsg(): TIMMessage? = mMessages.lastOrNull()

    fun setReadMessage() {
        mUnread = 0
    }

    internal fun addMessage(msg: TIMMessage) {
        msg.conversation = this
        mMessages.add(msg)
    }
}
