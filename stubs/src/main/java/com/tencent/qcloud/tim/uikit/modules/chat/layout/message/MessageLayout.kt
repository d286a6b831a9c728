// Stand-in for Tencent TUIKit 4.x MessageLayout (see com.tencent.qcloud.tim.uikit.TUIKit): one row per message,
// avatar and text, own messages on the right.
package com.tencent.qcloud.tim.uikit.modules.chat.layout.message

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo

class MessageLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val mMessages = ArrayList<MessageInfo>()
    private var mAvatar = 0
    private var mAvatarRadius = 0

    init {
        orientation = VERTICAL
    }

    fun setAvatar(@DrawableRes resId: Int) {
        mAvatar = resId
        refresh()
    }

    fun setAvatarRadius(radius: Int) {
        mAvatarRadius = radius
        refresh()
    }

    internal fun setMessages(messages: List<MessageInfo>) {
        mMessages.clear()
        mMessages.addAll(messages)
        refresh()
    }

    /**
     * Rows are plain views in a LinearLayout, redrawn in full by refresh and never recycled,
     * unlike TUIKit's MessageLayout, which is a RecyclerView. Only the text and an avatar are
     * drawn.
     */
    internal fun addMessage(message: MessageInfo) {
        mMessages.add(message)
        addRow(message)
    }

    private fun refresh() {
        removeAllViews()
        mMessages.forEach { addRow(it) }
    }

    private fun addRow(message: MessageInfo) {
        val density = resources.displayMetrics.density
        val row = LinearLayout(context)
        row.gravity = (if (message.isSelf) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        row.setPadding((8 * density).toInt(), (4 * density).toInt(), (8 * density).toInt(), (4 * density).toInt())
        val avatar = ImageView(context)
        if (mAvatar != 0) {
            avatar.setImageResource(mAvatar)
        }
        val radius = mAvatarRadius * density
        avatar.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        avatar.clipToOutline = true
        val text = TextView(context)
        text.text = message.extra?.toString()
        text.setPadding((8 * density).toInt(), 0, (8 * density).toInt(), 0)
        val size = (40 * density).toInt()
        if (message.isSelf) {
            row.addView(text)
            row.addView(avatar, LayoutParams(size, size))
        } else {
            row.addView(avatar, LayoutParams(size, size))
            row.addView(text)
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
