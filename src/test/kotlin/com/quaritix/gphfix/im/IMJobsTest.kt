/*
 * Drives the instant-messaging screens under Robolectric against a local backend and the
 * TIMManager singleton, both set up fresh before each test. Activities are built through `start`,
 * which also waits for the IM login, and the launches they queue are followed with `next`. Chat
 * screens are handled through their ChatLayout: `send` types and sends text, `tim.receiveMessage`
 * pushes incoming messages, and `report` walks the report dialog. Report results are then read
 * from the backend's recorded reports.
 */
package com.quaritix.gphfix.im

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.quaritix.gphfix.R
import com.quaritix.gphfix.idleUntil
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.main.bill.detail.BillDetailActivity
import com.quaritix.gphfix.signIn
import com.quaritix.gphfix.startBackend
import com.quaritix.gphfix.textsOf
import com.quaritix.gphfix.widget.ReportDialog
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.qcloud.tim.uikit.modules.chat.ChatLayout
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IMJobsTest {
    /**
     * Started in setUp and stopped in tearDown; tests read what it recorded, such as
     * `server.state.reports`, to check what the app sent.
     */
    private lateinit var server: BackendServer
    /**
     * A getter, so every access asks RuntimeEnvironment afresh instead of holding an instance
     * across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val tim get() = TIMManager.getInstance()

    @Before
    fun setUp() {
        // Cleared before the backend starts and signIn runs, so IM state from an earlier test is
        // never seen.
        tim.reset()
        // A static flag on IMConversationActivity that the last test sets to true, so it is put
        // back to false before each test.
        IMConversationActivity.isAppOpen = false
        // signIn needs a running server, so the backend is started first.
        server = startBackend()
        signIn(server)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * setup() runs create, start and resume; the activity is then returned only after idling, with
     * a 30_000 limit, until TIMManager has a logged-in user.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idleUntil(30_000) { tim.loginUser.isNotEmpty() } }

    /**
     * Pops the oldest start recorded by the application's shadow, so each call consumes one launch
     * and a second call sees the next one.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    /** Lays out [root] like a screen so lists create their rows, then finds [id]. */
    private fun <T : View> View.row(id: Int): T {
        // An exact 1080x1920 measure and layout makes the list bind its visible rows; without a
        // layout pass, findViewById inside a RecyclerView finds no row views.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewById(id)
    }

    /**
     * Assumes the input layout's first child is the text field and its second the send button;
     * clicking sends whatever text was just set.
     */
    private fun send(chat: ChatLayout, text: String) {
        (chat.inputLayout.getChildAt(0) as EditText).setText(text)
        (chat.inputLayout.getChildAt(1) as Button).performClick()
    }

    /** 举报 on the chat's title bar, the first reason picked, confirmed. */
    private fun report(chat: ChatLayout) {
        (chat.titleBar.rightTitle.parent as View).performClick()
        // The dialog opens asynchronously after the title-bar click, so the test idles until it is
        // a ReportDialog before casting.
        idleUntil { ShadowDialog.getLatestDialog() is ReportDialog }
        val dialog = ShadowDialog.getLatestDialog() as ReportDialog
        val sheet = dialog.window!!.decorView
        // Confirming before any reason is ticked must bring the pick-a-reason toast, showing the
        // dialog refuses an empty selection.
        sheet.findViewById<View>(R.id.tv_dialog_select_yes).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "请选择举报原因" }
        // The reasons are list rows, so the sheet is laid out through `row` to create them; this
        // ticks the first row, which reaches the backend as reason id 1.
        sheet.row<CheckBox>(R.id.cb_select_dialog_area).performClick()
        sheet.findViewById<View>(R.id.tv_dialog_select_yes).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "举报提交成功，请耐心等待审核结果！" }
    }

    @Test
    fun chatWithTheCustomerFromAnOrder() {
        val detail = start(BillDetailActivity::class.java, Intent(app, BillDetailActivity::class.java)
            .putExtra("billType", "抢单").putExtra("billId", "O1001").putExtra("orderType", "大工"))
        val rv = detail.findViewById<RecyclerView>(R.id.rv_bill_detail)
        // Waits for more than one item before laying the list out, so the row holding the chat
        // icon exists.
        idleUntil { rv.adapter!!.itemCount > 1 }
        rv.row<View>(R.id.iv_bill_contacts_chat).performClick()
        // The chat launch arrives asynchronously; peeking waits without consuming it, so `next`
        // can still pop it.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = next()
        assertEquals(IMChatActivity::class.java.name, intent.component!!.className)
        // The chat gets the IM account with a `user_` prefix, while the report id is the bare
        // backend id; both come from U2001.
        assertEquals("user_U2001", intent.getStringExtra("userId"))
        assertEquals("U2001", intent.getStringExtra("report_userId"))

        val chat = start(IMChatActivity::class.java, intent).findViewById<ChatLayout>(R.id.cl_im_chat)
        assertEquals("客户李先生", chat.titleBar.middleTitle.text.toString())
        send(chat, "明天上午九点到场安装")
        // The customer's reply arrives on the same C2C conversation, so the message list shows
        // both messages in send order.
        tim.receiveMessage(TIMConversationType.C2C, "user_U2001", "好的，等你")
        assertEquals(listOf("明天上午九点到场安装", "好的，等你"), textsOf(chat.messageLayout))
        // Reads TIMManager's stored conversation to check that the first message was recorded as
        // sent by the local user.
        val sent = tim.getConversation(TIMConversationType.C2C, "user_U2001")!!.getMessages()
        assertEquals("明天上午九点到场安装", sent[0].text)
        assertTrue(sent[0].isSelf)
    }

    @Test
    fun reportAChatUserFromAnOrderAndFromTheConversations() {
        // from an order detail: the extras its chat icon passes
        val fromOrder = start(IMChatActivity::class.java, Intent(app, IMChatActivity::class.java)
            .putExtra("userId", "user_U2001").putExtra("report_userId", "U2001").putExtra("imNickName", "客户李先生"))
        report(fromOrder.findViewById(R.id.cl_im_chat))
        // From an order the bare user id is reported, with the first reason's id.
        assertEquals("U2001", server.state.reports.last().userId)
        assertEquals(1, server.state.reports.last().reportReasonId)

        // from the conversation list: only the peer's IM account is known there
        tim.receiveMessage(TIMConversationType.C2C, "user_U2002", "你好")
        val list = start(IMConversationActivity::class.java).findViewById<ConversationLayout>(R.id.cl_im_conversation)
        list.conversationList.getChildAt(0).performClick()
        val chat = start(IMChatActivity::class.java, next()).findViewById<ChatLayout>(R.id.cl_im_chat)
        report(chat)
        assertEquals("user_U2002", server.state.reports.last().userId)

        // with a mart's id: the mart's IM account
        val mart = start(IMChatActivity::class.java, Intent(app, IMChatActivity::class.java).putExtra("martId", "1")).findViewById<ChatLayout>(R.id.cl_im_chat)
        // With only martId, the chat loads the mart's name and IM account asynchronously; the
        // title changing shows the load finished.
        idleUntil { mart.titleBar.middleTitle.text.toString() == "星河广告旗舰店" }
        report(mart)
        assertEquals("mart_1", server.state.reports.last().userId)
        // One report per path, so no path submitted twice.
        assertEquals(3, server.state.reports.size)
    }

    @Test
    fun anInterruptedPermissionRequestOffersToAskAgain() {
        val chat = start(IMChatActivity::class.java, Intent(app, IMChatActivity::class.java).putExtra("userId", "user_U2001"))
        // Answers the activity's last permission request with empty arrays, as when the request is
        // interrupted; the dialog texts are then checked in order.
        chat.onRequestPermissionsResult(shadowOf(chat).lastRequestedPermission.requestCode, emptyArray(), IntArray(0))
        assertEquals(listOf("提示", "发送语音消息、图片消息、拍照消息需要这些权限。关闭后需要手动设置才能开启。", "关闭", "开启"),
            textsOf(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun conversationsOpenPinDeleteAndBackToMain() {
        // the app was not open: the conversations come up from a message notification (IMHelper.notificationClick)
        IMHelper.notificationClick(app)
        // notificationClick queued a start of IMConversationActivity, which `next` hands to
        // `start`.
        val activity = start(IMConversationActivity::class.java, next())
        tim.receiveMessage(TIMConversationType.C2C, "user_U2001", "师傅在吗")
        tim.receiveMessage(TIMConversationType.C2C, "user_U2002", "什么时候上门")
        val rows = activity.findViewById<ConversationLayout>(R.id.cl_im_conversation).conversationList
        // Rows read as peer, two spaces, unread count in parentheses, newline, last message; the
        // later conversation is listed first.
        assertEquals(listOf("user_U2002  (1)\n什么时候上门", "user_U2001  (1)\n师傅在吗"), textsOf(rows))

        rows.getChildAt(1).performClick()
        val chat = start(IMChatActivity::class.java, next()).findViewById<ChatLayout>(R.id.cl_im_chat)
        assertEquals("user_U2001", chat.titleBar.middleTitle.text.toString())
        assertEquals(listOf("师傅在吗"), textsOf(chat.messageLayout))
        // After the chat was opened, the row no longer carries the unread count.
        assertEquals("user_U2001\n师傅在吗", (rows.getChildAt(1) as TextView).text.toString())

        // Long-presses a row and clicks position `item` in the popup's menu list.
        fun menu(row: Int, item: Int) {
            rows.getChildAt(row).performLongClick()
            shadowOf(app).latestPopupWindow.contentView
                .findViewById<ListView>(R.id.pop_menu_list).performItemClick(null, item, item.toLong())
        }
        menu(1, 0) // 置顶聊天
        // Pinning moves user_U2001 to the top even though user_U2002's message is newer.
        assertEquals("user_U2001\n师傅在吗", (rows.getChildAt(0) as TextView).text.toString())
        // After pinning, row 1 holds user_U2002, so deleting it leaves only user_U2001 in
        // TIMManager and in the list.
        menu(1, 1) // 删除聊天
        assertEquals(listOf("user_U2001"), tim.getConversationList().map { it.peer })
        assertEquals(1, rows.childCount)

        activity.onBackPressed()
        // With isAppOpen false, back opens MainActivity and finishes the conversation list.
        assertEquals(MainActivity::class.java.name, next().component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithTheAppOpenStaysInItAndAChatWithoutAPeerCloses() {
        IMConversationActivity.isAppOpen = true
        val list = Robolectric.buildActivity(IMConversationActivity::class.java).setup().get()
        list.onBackPressed()
        // With isAppOpen true, back starts nothing and only finishes.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(list.isFinishing)

        val chat = Robolectric.buildActivity(IMChatActivity::class.java).setup().get()
        // Built with no extras the chat has no peer, so it toasts and finishes itself at once.
        assertEquals("聊天拉取失败", ShadowToast.getTextOfLatestToast())
        assertTrue(chat.isFinishing)
    }
}
