// Stand-in for Tencent TUIKit 4.x ChatLayout (see com.tencent.qcloud.tim.uikit.TUIKit): title bar, messages and input,
// built in code; messages are kept by the IM SDK stand-in (com.tencent.imsdk.TIMManager).
package com.tencent.qcloud.tim.uikit.modules.chat

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import com.tencent.qcloud.tim.uikit.modules.chat.layout.input.InputLayout
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageLayout
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo
import com.tencent.qcloud.tim.uikit.modules.message.toMessageInfo

class ChatLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val titleBar = TitleBarLayout(context)
    val messageLayout = MessageLayout(context)
    val inputLayout = InputLayout(context)
    private var mChatInfo: ChatInfo? = null

    // shows what arrives in this chat while it is open, and marks it read
    private val mMessageListener = object : TIMMessageListener {
        override fun onNewMessages(msgs: MutableList<TIMMessage>): Boolean {
            val conversation = findConversation() ?: return false
            for (msg in msgs) {
                if (msg.conversation === conversation) {
                    messageLayout.addMessage(msg.toMessageInfo())
                    conversation.setReadMessage()
                }
            }
            return false
        }
    }

    init {
        orientation = VERTICAL
        addView(titleBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val scroll = ScrollView(context)
        scroll.isFillViewport = true
        scroll.addView(messageLayout)
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(inputLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Default behaviour: back closes the screen, the input sends into this chat. */
    fun initDefault() {
        titleBar.setOnLeftClickListener { (context as? Activity)?.finish() }
        inputLayout.setMessageHandler(object : InputLayout.MessageHandler {
            override fun sendMessage(messageInfo: MessageInfo?) {
                this@ChatLayout.sendMessage(messageInfo, false)
            }
        })
    }

    fun setChatInfo(chatInfo: ChatInfo) {
        mChatInfo = chatInfo
        titleBar.middleTitle.text = chatInfo.chatName
        val conversation = findConversation()
        messageLayout.setMessages(conversation?.getMessages()?.map { it.toMessageInfo() } ?: emptyList())
        if (conversation != null && conversation.unreadMessageNum > 0) {
            conversation.setReadMessage()
            TIMManager.getInstance().notifyRefresh()
        }
    }

    /** Sends a text message to this chat's peer; it is stored and shown. */
    fun sendMessage(messageInfo: MessageInfo?, retry: Boolean) {
        // The retry flag is ignored in this stub, and the message is only stored in the local
        // conversation and shown, whereas TUIKit hands it to the IM SDK to send to the server and
        // resends an earlier message when retry is true.
        val chatInfo = mChatInfo ?: return
        messageInfo ?: return
        val manager = TIMManager.getInstance()
        val conversation = manager.getConversation(chatInfo.type, chatInfo.id ?: "")
        if (conversation == null) {
            Toast.makeText(context, "发送失败：未登录", Toast.LENGTH_SHORT).show()
            return
        }
        conversation.mTitle = chatInfo.chatName
        conversation.addMessage(TIMMessage(manager.loginUser, messageInfo.extra?.toString() ?: "", true))
        messageInfo.isSelf = true
        messageLayout.addMessage(messageInfo)
        manager.notifyRefresh()
    }

    private fun findConversation(): TIMConversation? {
        val chatInfo = mChatInfo ?: return null
        return TIMManager.getInstance().getConversationList().find { it.type == chatInfo.type && it.peer == chatInfo.id }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        TIMManager.getInstance().addMessageListener(mMessageListener)
    }

    override fun onDetachedFromWindow() {
        TIMManager.getInstance().removeMessageListener(mMessageListener)
        super.onDetachedFromWindow()
    }
}
