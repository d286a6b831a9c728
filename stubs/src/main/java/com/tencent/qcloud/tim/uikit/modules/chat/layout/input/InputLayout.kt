// Stand-in for Tencent TUIKit 4.x InputLayout (see com.tencent.qcloud.tim.uikit.TUIKit): a text box and a send button.
package com.tencent.qcloud.tim.uikit.modules.chat.layout.input

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.tencent.imsdk.TIMManager
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo

/**
 * Only typed text is sent here. TUIKit's input also offers voice, emoji and more actions.
 */
class InputLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val mInput = EditText(context)
    private val mSend = Button(context)
    private var mMessageHandler: MessageHandler? = null

    init {
        orientation = HORIZONTAL
        mInput.hint = "输入消息"
        mSend.text = "发送"
        mSend.setOnClickListener {
            val text = mInput.text.toString().trim()
            if (text.isNotEmpty()) {
                val info = MessageInfo()
                info.extra = text
                info.fromUser = TIMManager.getInstance().loginUser
                info.isSelf = true
                info.msgTime = System.currentTimeMillis()
                mInput.setText("")
                mMessageHandler?.sendMessage(info)
            }
        }
        addView(mInput, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(mSend)
    }

    fun setMessageHandler(handler: MessageHandler?) {
        mMessageHandler = handler
    }

    interface MessageHandler {
        fun sendMessage(messageInfo: MessageInfo?)
    }
}
