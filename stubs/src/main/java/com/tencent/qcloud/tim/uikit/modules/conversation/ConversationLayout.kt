// Stand-in for Tencent TUIKit 4.x ConversationLayout (see com.tencent.qcloud.tim.uikit.TUIKit): title bar and the
// logged-in user's conversations from the IM SDK stand-in (com.tencent.imsdk.TIMManager), pinned ones first.
package com.tencent.qcloud.tim.uikit.modules.conversation

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ScrollView
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IMEventListener
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout
import com.tencent.qcloud.tim.uikit.modules.conversation.base.ConversationInfo
import com.tencent.qcloud.tim.uikit.modules.message.toMessageInfo

class ConversationLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val titleBar = TitleBarLayout(context)
    val conversationList = ConversationListLayout(context)

    private val mRefreshListener = object : IMEventListener() {
        override fun onRefreshConversation(conversations: MutableList<TIMConversation>?) {
            loadConversations()
        }
    }

    init {
        orientation = VERTICAL
        addView(titleBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val scroll = ScrollView(context)
        scroll.addView(conversationList)
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun initDefault() {
        titleBar.middleTitle.text = "会话"
        loadConversations()
    }

    /** Pins the conversation, or unpins it when pinned. */
    fun setConversationTop(position: Int, conversation: ConversationInfo) {
        val found = find(conversation) ?: return
        found.mTop = !found.mTop
        loadConversations()
    }

    fun deleteConversation(position: Int, conversation: ConversationInfo) {
        val type = if (conversation.isGroup) TIMConversationType.Group else TIMConversationType.C2C
        TIMManager.getInstance().deleteConversation(type, conversation.id ?: "")
        loadConversations()
        TIMManager.getInstance().notifyRefresh()
    }

    private fun find(info: ConversationInfo): TIMConversation? =
        TIMManager.getInstance().getConversationList().find { it.peer == info.id && (it.type == TIMConversationType.Group) == info.isGroup }

    private fun loadConversations() {
        val conversations = TIMManager.getInstance().getConversationList()
            .sortedWith(compareByDescending<TIMConversation> { it.mTop }.thenByDescending { it.getLastMsg()?.timestamp ?: 0L })
        conversationList.setDataSource(conversations.map {
            ConversationInfo().apply {
                id = it.peer
                title = it.mTitle ?: it.peer
                isGroup = it.type == TIMConversationType.Group
                isTop = it.mTop
                unRead = it.unreadMessageNum.toInt()
                lastMessage = it.getLastMsg()?.toMessageInfo()
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        TUIKit.addIMEventListener(mRefreshListener)
    }

    override fun onDetachedFromWindow() {
        TUIKit.removeIMEventListener(mRefreshListener)
        super.onDetachedFromWindow()
    }
}
