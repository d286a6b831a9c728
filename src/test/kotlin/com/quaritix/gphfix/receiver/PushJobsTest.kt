/*
 * Tests for the push entry points: JPush broadcasts handled by `NotifyReceiver`, and vendor push
 * receivers that hand tokens to the IM singleton. A JPush notice flows through `jpush`, which
 * fakes the broadcast, then `opened`, which taps it and takes the started intent, then `screen`,
 * which builds that activity and reads its texts. The routing depends on the "clickType" in the
 * JSON extra, on whether the home page exists, and on the signed-in token. Vendor tests switch the
 * device brand before each receiver call and check the token and business id then held by
 * `TIMManager`.
 */
package com.quaritix.gphfix.receiver

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import backend.Order
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.quaritix.gphfix.R
import com.quaritix.gphfix.idleUntil
import com.quaritix.gphfix.im.IMConversationActivity
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.main.home.HomeFragment
import com.quaritix.gphfix.main.mine.notify.NotifyActivity
import com.quaritix.gphfix.service.IMHmsService
import com.quaritix.gphfix.signIn
import com.quaritix.gphfix.startBackend
import com.quaritix.gphfix.textsOf
import com.tencent.imsdk.TIMManager
import com.vivo.push.model.UPSNotificationMessage
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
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
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TIMManager.getInstance().reset()
        // Cleared so that no home page from an earlier test is still registered.
        HomeFragment.INSTANCE = null
        server = startBackend()
        signIn(server)
    }

    @After
    fun tearDown() = server.stop()

    /** What the JPush service broadcasts to the app's receiver. */
    private fun jpush(action: String, extra: String, message: String? = null) =
        NotifyReceiver().onReceive(app, Intent(action).putExtra("cn.jpush.android.NOTIFICATION_ID", 7)
            .putExtra("cn.jpush.android.EXTRA", extra).putExtra("cn.jpush.android.MESSAGE", message))

    /** The user taps the notification that carried [extra]. */
    private fun opened(extra: String): Intent? {
        // Returns null when the receiver started nothing, as it does when signed out.
        jpush("cn.jpush.android.intent.NOTIFICATION_OPENED", extra)
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Builds whichever activity the intent names, passing the intent itself so its extras reach
     * the screen.
     */
    private fun screen(intent: Intent): List<String> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // More than two texts on screen is taken to mean the screen has its loaded content.
        idleUntil { textsOf(activity.window.decorView).size > 2 }
        return textsOf(activity.window.decorView)
    }

    @Test
    fun jPushNoticesOpenTheirScreens() {
        // two arrive, the order's first; each tap opens its own
        val order = """{"clickType":"4","clickUrl":"O2204"}"""
        val notice = """{"clickType":"0","clickUrl":""}"""
        jpush("cn.jpush.android.intent.NOTIFICATION_RECEIVED", order)
        jpush("cn.jpush.android.intent.MESSAGE_RECEIVED", notice, "系统维护通知")
        val detail = opened(order)!!
        assertEquals("O2204", detail.getStringExtra("billId"))
        assertTrue(screen(detail).containsAll(listOf("服务中", "亮化工程")))

        val notices = opened(notice)!!
        assertEquals(NotifyActivity::class.java.name, notices.component!!.className)
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, notices.flags)
        assertTrue(screen(notices).contains("消息通知"))

        // 12: the home page reloads, then the order opens
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        val rv = main.findViewById<RecyclerView>(R.id.rv_home_gfix)
        // Measures and lays out on every call, because the header row exists only after layout;
        // the lambda yields null until it is bound.
        val todayCount = { // the pool header, once the list has laid out its rows
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 1920)
            rv.findViewById<TextView>(R.id.tv_home_count)?.text?.toString()
        }
        // The home pool starts at 8. The backend then gains order O1999 with status 0, and a type
        // "12" push should make the home page reload to 9.
        idleUntil { todayCount() == "8" }
        server.state.orders += Order("O1999", 0, "新门头安装", "大工", "杭州市西湖区文三路99号", 600.0)
        val grabbed = """{"clickType":"12","clickUrl":"O1999"}"""
        jpush("cn.jpush.android.intent.NOTIFICATION_RECEIVED", grabbed)
        val pool = opened(grabbed)!!
        idleUntil { todayCount() == "9" }
        assertTrue(screen(pool).contains("新门头安装"))
        // With the home activity destroyed, a type "12" tap still yields an intent carrying the
        // order id.
        mainController.pause().stop().destroy() // the home page is gone: the order still opens
        assertEquals("O1999", opened(grabbed)!!.getStringExtra("billId"))

        // signed out, the receiver ignores JPush
        AccountHelper.setToken(app, "")
        assertNull(opened(order))
    }

    @Test
    fun vendorPushTokensGoToIMAndClicksOpenTheConversations() {
        val tim = TIMManager.getInstance()
        // Both brand and manufacturer are set, so a receiver checking either sees the same vendor.
        fun brand(name: String) { ShadowBuild.setBrand(name); ShadowBuild.setManufacturer(name) }
        // Consumes the next started activity. The result is true only for the conversation screen
        // started with `FLAG_ACTIVITY_NEW_TASK`.
        fun conversationsOpened() = shadowOf(app).nextStartedActivity.let {
            it.component!!.className == IMConversationActivity::class.java.name && it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0
        }

        brand("Xiaomi")
        XiaomiMsgReceiver().onReceiveRegisterResult(app, MiPushCommandMessage("register", listOf("xm-token"), 0, null))
        // Each registration replaces the IM offline-push token. The test expects business id 7724
        // here, 7725 for the Huawei service and 0 for Meizu and vivo.
        assertEquals(7724L to "xm-token", tim.offlinePushToken!!.let { it.bussid to it.token })
        XiaomiMsgReceiver().onNotificationMessageClicked(app, MiPushMessage("新消息", "你好"))
        assertTrue(conversationsOpened())

        brand("HUAWEI")
        // The Huawei token arrives through a service created by Robolectric rather than a
        // receiver; no click is checked for it.
        Robolectric.buildService(IMHmsService::class.java).create().get().onNewToken("hw-token")
        assertEquals(7725L to "hw-token", tim.offlinePushToken!!.let { it.bussid to it.token })

        brand("Meizu")
        MEIZUPushReceiver().onRegisterStatus(app, RegisterStatus("mz-token"))
        assertEquals(0L to "mz-token", tim.offlinePushToken!!.let { it.bussid to it.token })
        MEIZUPushReceiver().onNotificationClicked(app, MzPushMessage("新消息", "你好"))
        assertTrue(conversationsOpened())

        brand("vivo")
        VIVOPushMessageReceiverImpl().onReceiveRegId(app, "vivo-token")
        assertEquals(0L to "vivo-token", tim.offlinePushToken!!.let { it.bussid to it.token })
        VIVOPushMessageReceiverImpl().onNotificationMessageClicked(app, UPSNotificationMessage("新消息", "你好"))
        assertTrue(conversationsOpened())
    }
}
