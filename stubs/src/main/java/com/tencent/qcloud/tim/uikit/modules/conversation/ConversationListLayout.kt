// Stand-in for Tencent TUIKit 4.x ConversationListLayout (see com.tencent.qcloud.tim.uikit.TUIKit): one row per conversation.
package com.tencent.qcloud.tim.uikit.modules.conversation

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.qcloud.tim.uikit.modules.conversation.base.ConversationInfo

class ConversationListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var mItemClickListener: OnItemClickListener? = null
    private var mItemLongClickListener: OnItemLongClickListener? = null

    init {
        orientation = VERTICAL
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        mItemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener?) {
        mItemLongClickListener = listener
    }

    /**
     * Rows are plain TextViews, rebuilt in full on each call and never recycled, unlike TUIKit's
     * ConversationListLayout, which is a RecyclerView. No avatar or time is drawn.
     */
    internal fun setDataSource(conversations: List<ConversationInfo>) {
        removeAllViews()
        val pad = (12 * resources.displayMetrics.density).toInt()
        conversations.forEachIndexed { position, info ->
            val row = TextView(context)
            val unread = if (info.unRead > 0) "  (${info.unRead})" else ""
            row.text = "${info.title}$unread\n${info.lastMessage?.extra ?: ""}"
            row.setPadding(pad, pad, pad, pad)
            // pinned rows stand out
            row.setBackgroundColor(if (info.isTop) Color.parseColor("#E8E8E8") else Color.WHITE)
            row.setOnClickListener { mItemClickListener?.onItemClick(it, position, info) }
            row.setOnLongClickListener {
                mItemLongClickListener?.OnItemLongClick(it, position, info)
                true
            }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, messageInfo: ConversationInfo?)
    }

    interface OnItemLongClickListener {
        fun OnItemLongClick(v: View?, position: Int, messageInfo: ConversationInfo?)
    }
}
