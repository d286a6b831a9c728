/*
 * Shows the IM conversation list through ConversationLayout, using the activity toolbar in place
 * of the layout's own title bar. Tapping a row builds a ChatInfo and opens IMChatActivity when the
 * network is up. Long-pressing a row opens a popup of actions from mConversationPopActions, which
 * initPopMenuAction fills during onCreate; showItemPopMenu shows nothing while that list is empty.
 * Back press may start MainActivity first, depending on isAppOpen.
 */
package com.quaritix.gphfix.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.utils.ToastHelper
import com.tencent.imsdk.TIMConversationType
import com.tencent.qcloud.tim.uikit.component.action.PopActionClickListener
import com.tencent.qcloud.tim.uikit.component.action.PopDialogAdapter
import com.tencent.qcloud.tim.uikit.component.action.PopMenuAction
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationLayout
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationListLayout
import com.tencent.qcloud.tim.uikit.modules.conversation.base.ConversationInfo
import com.tencent.qcloud.tim.uikit.utils.PopWindowUtil
import org.jetbrains.anko.find
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class IMConversationActivity : BaseActivity() {

    companion object {
        /**
         * Process-wide flag: when false, back press tries to start MainActivity before this screen
         * closes.
         */
        var isAppOpen = false
    }

    /**
     * Actions shown in the long-press popup; a popup row's position indexes straight into this
     * list.
     */
    private val mConversationPopActions = ArrayList<PopMenuAction>()
    private var mConversationPopAdapter: PopDialogAdapter? = null
    private var mConversationPopList: ListView? = null
    private var mConversationPopWindow: PopupWindow? = null

    /**
     * Layout must be set before bindData, which looks up views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_im_conversation)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(this.window)
        bindData()
    }

    private fun bindData() {
        findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            onBackPressed()
        }
        findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "会话消息"

        val conversationLayout = find<ConversationLayout>(R.id.cl_im_conversation)
        conversationLayout.initDefault()
        val listView = conversationLayout.conversationList
        listView.setOnItemClickListener(object : ConversationListLayout.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int, messageInfo: ConversationInfo?) {
                //  CHATINFO 消息对象
                val chatInfo = ChatInfo()
                // messageInfo is forced non-null, so a null row from the list throws here; group
                // conversations map to Group, all others to C2C.
                chatInfo.type =
                        if (messageInfo!!.isGroup) TIMConversationType.Group else TIMConversationType.C2C
                chatInfo.id = messageInfo.id
                chatInfo.chatName = messageInfo.title
                // Without network only a toast is shown and the chat is not opened.
                if (!NetworkHelper.isNetworkAvailable(this@IMConversationActivity)) {
                    ToastHelper.showNoNetwork(this@IMConversationActivity)
                } else {
                    startActivity<IMChatActivity>(Constants.CHAT_INFO to chatInfo)
                }
            }
        })
        listView.setOnItemLongClickListener(object : ConversationListLayout.OnItemLongClickListener {
            override fun OnItemLongClick(v: View?, position: Int, messageInfo: ConversationInfo?) {
                // v and messageInfo are forced non-null; a null from the list throws.
                startPopShow(v!!, position, messageInfo!!)
            }
        })
        val titleBar = conversationLayout.titleBar
        // The layout's built-in title bar is hidden because the activity toolbar above is used.
        titleBar.visibility = View.GONE
        initPopMenuAction()
    }

    /**
     * super.onBackPressed runs in every case, so this screen closes even when MainActivity is not
     * started for lack of network.
     */
    override fun onBackPressed() {
        if (!isAppOpen) {
            if (!NetworkHelper.isNetworkAvailable(this)) {
                ToastHelper.showNoNetwork(this)
            } else {
                startActivity<MainActivity>()
            }
        }
        super.onBackPressed()
    }

    /**
     * Builds pin (index 0) then delete (index 1) into a fresh list, then replaces the field's
     * contents; clearing first keeps repeated calls from duplicating actions.
     */
    private fun initPopMenuAction() {
        val conversationPopActions: ArrayList<PopMenuAction> = ArrayList<PopMenuAction>()
        // 置顶聊天
        var action: PopMenuAction = PopMenuAction()
        action.actionName = resources.getString(R.string.chat_top)
        action.setActionClickListener(object : PopActionClickListener {
            override fun onActionClick(position: Int, data: Any?) {
                // The layout is looked up on each click; data must be a ConversationInfo or the
                // cast throws, and showItemPopMenu always passes one.
                find<ConversationLayout>(R.id.cl_im_conversation).setConversationTop(position, data as ConversationInfo)
            }
        })
        conversationPopActions.add(action)

        // 删除聊天
        action = PopMenuAction()
        action.setActionClickListener(object : PopActionClickListener {
            override fun onActionClick(position: Int, data: Any?) {
                find<ConversationLayout>(R.id.cl_im_conversation).deleteConversation(position, data as ConversationInfo)
            }
        })
        action.actionName = resources.getString(R.string.chat_delete)
        conversationPopActions.add(action)
        mConversationPopActions.clear()
        mConversationPopActions.addAll(conversationPopActions)

    }

    /**
     * index is the conversation's list position and is captured by the row listener, so the chosen
     * action acts on that conversation.
     */
    private fun showItemPopMenu(index: Int, conversationInfo: ConversationInfo, x: Float, y: Float) {
        if (mConversationPopActions.size == 0) {
            return
        }
        val popView = LayoutInflater.from(this.baseContext).inflate(R.layout.pop_menu_layout, null)
        mConversationPopList = popView.findViewById(R.id.pop_menu_list)
        // pos comes from the same list given to the adapter below, so it maps to the matching
        // action.
        mConversationPopList?.setOnItemClickListener { parent, view, pos, id ->
            val popAction: PopMenuAction? = mConversationPopActions[pos]
            if (popAction?.actionClickListener != null) {
                popAction.actionClickListener.onActionClick(index, conversationInfo)
            }
            mConversationPopWindow?.dismiss()
        }
        // Labels are changed in place on the shared action objects, so each popup re-syncs the pin
        // label to this conversation: a pinned one shows quit_chat_top, an unpinned one chat_top
        // again.
        for (i in mConversationPopActions.indices) {
            val action: PopMenuAction = mConversationPopActions[i]
            if (conversationInfo.isTop) {
                if (action.actionName == resources.getString(R.string.chat_top)) {
                    action.actionName = resources.getString(R.string.quit_chat_top)
                }
            } else {
                if (action.actionName == resources.getString(R.string.quit_chat_top)) {
                    action.actionName = resources.getString(R.string.chat_top)
                }
            }
        }
        // A new adapter is made per popup, so it always reflects the labels just set.
        mConversationPopAdapter = PopDialogAdapter()
        mConversationPopList?.adapter = mConversationPopAdapter
        mConversationPopAdapter?.setDataSource(mConversationPopActions)
        // Shown over the root layout at the given coordinates, truncated from Float to Int.
        mConversationPopWindow = PopWindowUtil.popupWindow(popView, find<ConstraintLayout>(R.id.cl_im_conversation_root), x.toInt(), y.toInt())
        // The popup auto-dismisses after 10 s. The callback closes this popup only, not a later one.
        val popWindow = mConversationPopWindow
        find<ConstraintLayout>(R.id.cl_im_conversation_root).postDelayed({ popWindow?.dismiss() }, 10000)
    }

    private fun startPopShow(v: View, position: Int, conversationInfo: ConversationInfo) {
        // Anchors the popup at the row's vertical middle; height is an Int, so height / 2 drops
        // the remainder, e.g. y 300 and height 121 give 360.
        showItemPopMenu(position, conversationInfo, v.x, v.y + v.height / 2)
    }
}
