/*
 * Drives the mine tab's team, invitation, rating, complaint and notice screens under Robolectric
 * against a local BackendServer whose in-memory state each test seeds or reads. Each test signs
 * in, opens an entry from the mine tab with openFromMine, picks up the started activity with
 * follow, then waits with idleUntil until views or server state match. whileDown stops the server
 * around one UI step and restarts it on the same state, so a screen can be shown to finish a
 * failing refresh or load-more and then keep working. ShareSDK.SHARED is cleared before each test
 * because the invite test compares it entry by entry.
 */
package com.quaritix.gphfix.team

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import backend.BackendState
import backend.Message
import backend.User
import cn.sharesdk.framework.ShareSDK
import com.quaritix.gphfix.BaseApplication
import com.quaritix.gphfix.R
import com.quaritix.gphfix.idleFor
import com.quaritix.gphfix.idleUntil
import com.quaritix.gphfix.login.WebActivity
import com.quaritix.gphfix.main.mine.comment.CommentActivity
import com.quaritix.gphfix.main.mine.complaint.ComplaintActivity
import com.quaritix.gphfix.main.mine.notify.NotifyActivity
import com.quaritix.gphfix.main.mine.notify.fragment.NotifyDetailFragment
import com.quaritix.gphfix.main.mine.team.MyTeamActivity
import com.quaritix.gphfix.main.mine.team.fragment.MyTeamFragment
import com.quaritix.gphfix.signIn
import com.quaritix.gphfix.startBackend
import com.quaritix.gphfix.textsOf
import com.quaritix.gphfix.wallet.click
import com.quaritix.gphfix.wallet.follow
import com.quaritix.gphfix.wallet.frames
import com.quaritix.gphfix.wallet.openMineTab
import com.quaritix.gphfix.wallet.rows
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicInteger

/** Team, invitations, ratings, complaints and notices, reached from the mine tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TeamJobsTest {

    /**
     * Reassigned by whileDown when the server restarts, so tearDown stops the instance started
     * last.
     */
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = startBackend()
        // Sign-in talks to the backend, so the server has to be running first.
        signIn(server)
        // SHARED collects share calls; clearing it lets the invite test compare the whole list
        // rather than only the entries it added.
        ShareSDK.SHARED.clear()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Builds a fresh MainActivity on its mine tab and clicks the view with id entry; the activity
     * that click starts is then picked up with follow.
     */
    private fun openFromMine(entry: Int) = click(openMineTab().findViewById(entry))

    /** The backend is down while [step] runs, until [done]; then it is back, with the same data. */
    private fun whileDown(step: () -> Unit, done: () -> Boolean) {
        // Stopping the server makes every request during step fail.
        server.stop()
        step()
        idleUntil(done = done)
        // The new server gets the old state object, so users and messages seeded earlier in the
        // test survive the restart.
        server = BackendServer.start(server.state)
        // The restarted server's base URL may differ from the old one, so requests are pointed at
        // it again.
        REQUEST_HOST = server.baseUrl
    }

    @Test
    fun myTeamCommissionsAndBothLevels() {
        // ten more workers invited by the master: the first level takes two pages
        for (i in 1..10) server.state.users += User(100 + i, "1390000%04d".format(i), null, BackendState.APPLY_APPROVED).apply {
            // inviterId 1 puts each new worker in the first-level list checked below.
            masterName = "新师傅$i"
            inviterId = 1
            // Worker i is i days old, so 新师傅1 is the newest and heads the first-level list.
            createTime = BackendState.time(LocalDateTime.now().minusDays(i.toLong()))
        }
        openFromMine(R.id.ll_mine_team)
        val team = follow<MyTeamActivity>().get()
        val header = listOf(R.id.tv_team_wait, R.id.tv_team_free, R.id.tv_team_used, R.id.tv_team_total)
        // The header fills in from a response, so wait for the last field before reading all four.
        idleUntil { team.findViewById<TextView>(R.id.tv_team_total).text.toString() == "356.80" }
        assertEquals(listOf("13", "12.5", "86.0", "356.80"), header.map { team.findViewById<TextView>(it).text.toString() })

        // The two MyTeamFragment instances are taken in fragment-manager order as first and second
        // level; the destructuring throws if there are fewer than two.
        val (first, second) = team.supportFragmentManager.fragments.filterIsInstance<MyTeamFragment>().map { it.requireView() }
        val firstRows = first.findViewById<RecyclerView>(R.id.rv_fragment_team_bill_list)
        val secondRows = second.findViewById<RecyclerView>(R.id.rv_fragment_team_bill_list)
        // Ten rows is one full first page of the thirteen first-level workers; the second level
        // has two.
        idleUntil { firstRows.adapter!!.itemCount == 10 && secondRows.adapter!!.itemCount == 2 }
        assertEquals(listOf("新师傅1", "一级团队"), rows(firstRows).first().take(2))
        assertEquals(listOf("周师傅", "二级团队"), rows(secondRows).first().take(2))
        val pull = first.findViewById<SmartRefreshLayout>(R.id.srl_fragment_team_bill_list)
        // autoLoadMore returns true when it starts loading; the next page adds the remaining three
        // workers, 10 + 3 = 13.
        assertTrue(pull.autoLoadMore())
        idleUntil { firstRows.adapter!!.itemCount == 13 }
        // with the backend down, a refresh and a load-more still end
        whileDown({ pull.autoRefresh() }) { !pull.isRefreshing }
        whileDown({ pull.autoLoadMore() }) { !pull.isLoading }
    }

    @Test
    fun anErrorPageForTheTeamIsNoCrash() {
        openFromMine(R.id.ll_mine_team)
        val served = AtomicInteger()
        // Port 0 lets the system pick a free loopback port; every path answers status 200 with an
        // HTML body instead of JSON, and served counts the requests.
        val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("<html>502 Bad Gateway</html>".toByteArray()) }; served.incrementAndGet() }
            start()
        }
        // The MyTeamActivity is built only after this, so all its requests reach the HTML page.
        REQUEST_HOST = "http://127.0.0.1:${page.address.port}"
        follow<MyTeamActivity>()
        // Three answered requests show the screen's loads went out; the extra second lets posted
        // parsing and UI work run, and the test passes if nothing throws.
        idleUntil { served.get() >= 3 }
        idleFor(1000)
        page.stop(0)
    }

    @Test
    fun inviteWorkersAndShareTheLink() {
        // the agreement was accepted at the first start, which set the share platforms up
        SharedPreferencesUtils.setParam(RuntimeEnvironment.getApplication(), "PAct", "yes")
        (RuntimeEnvironment.getApplication() as BaseApplication).initData()
        openFromMine(R.id.tv_mine_yq)
        val web = follow<WebActivity>().get()
        assertEquals("邀请有礼", web.findViewById<TextView>(R.id.tv_web_title).text.toString())
        // The page URL carries the worker count and integral from the backend as query parameters.
        assertTrue(web.intent.getStringExtra(WebActivity.AGREEMENT_URL)!!.endsWith("InviteWorkers.html?installerNum=3&installerIntegral=356.80"))
        // The invitation code arrives in a separate response and is embedded in the shared link,
        // so sharing has to wait for it.
        idleUntil { web.invitationCode == "YQ00001" }

        // the page logs "inviteInstaller" when its invite button is tapped; the share sheet opens for each platform
        val page = shadowOf(web.findViewById<WebView>(R.id.webview_protocol)).webChromeClient
        // Tapping a platform closes the sheet, so each pass reopens it through the page's console
        // message.
        for (platform in listOf(R.id.wechat, R.id.ll_wxquan, R.id.ll_qq, R.id.ll_qqzone, R.id.ll_weibo)) {
            page.onConsoleMessage(ConsoleMessage("inviteInstaller", "", 1, ConsoleMessage.MessageLevel.LOG))
            // Lets the sheet show before it is read as the latest dialog.
            frames()
            val sheet = ShadowDialog.getLatestDialog()
            click(sheet.findViewById<View>(platform))
            assertFalse(sheet.isShowing)
        }
        val link = "http://m.example/invitegg.html?name=%E5%BC%A0%E5%B8%88%E5%82%85&invitationCode=YQ00001"
        // Five platforms are tapped but only four entries are expected, with none for Weibo; each
        // entry pairs a platform name with its share parameters.
        assertEquals(listOf("Wechat", "WechatMoments", "QQ", "QZone"), ShareSDK.SHARED.map { it.first })
        // The link is read from url, or from titleUrl where url is null.
        assertEquals(listOf(link, link, link, link), ShareSDK.SHARED.map { it.second.url ?: it.second.titleUrl })
    }

    @Test
    fun aWebPageWithoutATitleShowsTheDefaultOne() {
        // Only the URL extra is given, no title extra, so the title view keeps the activity's
        // default.
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra(WebActivity.AGREEMENT_URL, "${server.baseUrl}/agreement.html")).setup().get()
        assertEquals("入驻协议", web.findViewById<TextView>(R.id.tv_web_title).text.toString())
    }

    @Test
    fun myRatings() {
        openFromMine(R.id.v_mine_comment)
        val list = follow<CommentActivity>().get().findViewById<RecyclerView>(R.id.rv_comment)
        // Four adapter items: the first row's only text is 4, the second is an anonymous rating
        // with its text.
        idleUntil { list.adapter!!.itemCount == 4 }
        val shown = rows(list)
        assertEquals(listOf("4"), shown[0])
        assertEquals(listOf("匿名", "师傅很专业，安装又快又好"), shown[1])
    }

    @Test
    fun complaintRecords() {
        openFromMine(R.id.tv_mine_complaint)
        val list = follow<ComplaintActivity>().get().findViewById<RecyclerView>(R.id.rv_complaint)
        idleUntil { list.adapter!!.itemCount == 2 }
        // Whole rows are compared, so a change to the name or order of complaints fails here.
        assertEquals(listOf(listOf("匿名", "安装完成后现场垃圾未清理"), listOf("匿名", "比约定时间晚到一小时")), rows(list))
    }

    @Test
    fun readAndDeleteNotices() {
        // Ten type-1 notices dated 11 to 20 days back, older than the seeded ones, so the newest
        // row in the detail list is still a seeded notice.
        for (i in 1..10) server.state.messages += Message(1, 1, 100 + i, "系统通知$i", "第${i}条通知", BackendState.time(LocalDateTime.now().minusDays(10L + i)))
        openFromMine(R.id.tv_mine_notify)
        val notify = follow<NotifyActivity>().get()
        val types = notify.findViewById<RecyclerView>(R.id.rv_notify_type)
        idleUntil { types.adapter?.itemCount == 2 }
        // The count 13 is three seeded system notices plus the ten added.
        assertEquals(listOf(listOf("系统通知", "第10条通知", "13"), listOf("服务通知", "订单O2210已验收完成", "3")), rows(types))
        click(types.getChildAt(0))

        // single() fails unless exactly one detail fragment was added by the click.
        val detail = notify.supportFragmentManager.fragments.filterIsInstance<NotifyDetailFragment>().single().requireView()
        val list = detail.findViewById<RecyclerView>(R.id.rv_notify_detail)
        idleUntil { list.adapter!!.itemCount == 10 }
        assertEquals("系统通知", detail.findViewById<TextView>(R.id.tv_tool_bar_title).text.toString())
        val pull = detail.findViewById<SmartRefreshLayout>(R.id.srl_notify_detail)
        whileDown({ pull.autoLoadMore() }) { !pull.isLoading }   // the failed page is asked for again
        assertTrue(pull.autoLoadMore())
        // Ten rows from page one plus the three left on page two make thirteen.
        idleUntil { list.adapter!!.itemCount == 13 }
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val online = network.activeNetworkInfo
        // A null active network means no connection to the app; autoRefresh still reports
        // starting, but the refresh has already ended when it returns.
        shadowOf(network).setActiveNetworkInfo(null)
        assertTrue(pull.autoRefresh())   // offline, the refresh ends
        assertFalse(pull.isRefreshing)
        shadowOf(network).setActiveNetworkInfo(online)
        // Opening the detail list marks every type-1 notice read on the server.
        assertTrue(server.state.messages.filter { it.typeId == 1 }.all { it.isRead == 1 })

        val newest = rows(list).first()
        assertEquals("提现到账", newest.first())
        // A long click opens a popup whose delete entry is tapped next.
        list.getChildAt(0).performLongClick()
        frames()
        click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById(R.id.tv_delete_chat))
        idleUntil { server.state.messages.none { it.installMessageDetailId == 3 } }
        // After the delete the list reloads its first page: ten rows, with the next notice now
        // first.
        idleUntil { list.adapter!!.itemCount == 10 && rows(list).first().first() == "系统维护" }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
    }
}
