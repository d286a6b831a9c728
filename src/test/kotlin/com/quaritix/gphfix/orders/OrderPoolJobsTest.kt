/*
 * Holds the helpers shared by both order test classes, plus tests of the order pool on the home
 * screen. Those tests cover paging and pull-down, the three-level work-area picker, the
 * assigned-orders badge and list, failed and offline loads, grabbing an order and refusing an
 * assigned one. The helpers find views by exact text and tap them with a wait on the main looper.
 * They reach the most recent dialog and toast through Robolectric shadows, and open the detail
 * screen, waiting until it shows its order or finishes. Two helpers make loads fail on purpose:
 * `loadMoreFailingOnce` by clearing the backend's tokens, and `proxyErrorPage` by repointing
 * `REQUEST_HOST` at a local server that returns HTML.
 */
package com.quaritix.gphfix.orders

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.quaritix.gphfix.R
import com.quaritix.gphfix.idleUntil
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.main.bill.detail.BillDetailActivity
import com.quaritix.gphfix.main.home.AssignmentActivity
import com.quaritix.gphfix.signIn
import com.quaritix.gphfix.startBackend
import com.quaritix.gphfix.textsOf
import com.quaritix.reslib.data.api.REQUEST_HOST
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

// helpers of the order job tests (this file and MyOrdersJobsTest)

internal fun viewsWithText(root: View, text: String): List<View> = when {
    // Subtrees that are not visible are skipped. Hidden copies of a label therefore never make
    // `single()` in `clickInDialog` fail.
    root.visibility != View.VISIBLE -> emptyList()
    // The match is on the whole text, so "关闭订单" does not match a longer label that contains it.
    root is TextView && root.text.toString() == text -> listOf(root)
    // The search is depth-first, in child order, so matches come back in layout order.
    root is ViewGroup -> (0 until root.childCount).flatMap { viewsWithText(root.getChildAt(it), text) }
    else -> emptyList()
}

/** A user's tap: the view must show; Anko's onClick then runs on the main looper. */
internal fun View.tap() {
    // A hidden view fails the test here, rather than being clicked in a way no user could.
    assertTrue("$this is shown", isShown)
    performClick()
    idleUntil { true }
}

/**
 * Only laid-out rows are returned, not every adapter item.
 */
internal fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

internal fun clickRow(rv: RecyclerView, text: String) {
    // Waits until some laid-out row contains the text, then taps the first such row.
    idleUntil { rows(rv).any { text in textsOf(it) } }
    rows(rv).first { text in textsOf(it) }.tap()
}

/**
 * Each call takes one started activity off the queue. Because the return type is non-null, the
 * call fails if nothing was started.
 */
internal fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/**
 * Reads only the most recently created dialog, which may be one that has already closed.
 */
internal fun dialogTexts(): List<String> = textsOf(ShadowDialog.getLatestDialog().window!!.decorView)

/**
 * `single()` fails unless exactly one visible view in that dialog carries the text.
 */
internal fun clickInDialog(text: String) = viewsWithText(ShadowDialog.getLatestDialog().window!!.decorView, text).single().tap()

/**
 * Returns null while no toast has been shown.
 */
internal val toast: String? get() = ShadowToast.getTextOfLatestToast()

/** A load-more the server turns down (the session lapsed), then another once signed in again. */
internal fun loadMoreFailingOnce(server: BackendServer, srl: SmartRefreshLayout) {
    // With the tokens cleared, the backend refuses the current session, so the first load-more
    // fails.
    server.state.tokens.clear()
    srl.autoLoadMore()
    idleUntil { !srl.isLoading }
    signIn(server)
    // This second load-more is not awaited, so the caller has to wait for it to end.
    srl.autoLoadMore()
}

/** A proxy in the backend's place that answers every call with its error page (status 200), until stopped. */
internal fun proxyErrorPage(): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    // A length of 0 in `sendResponseHeaders` means the body is streamed with no length declared in
    // advance. Every path gets the same HTML body with status 200.
    createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("<html>502</html>".toByteArray()) } }
    start()
    // Port 0 lets the system pick a free port. Every request the app makes afterwards goes here,
    // including after the proxy is stopped.
    REQUEST_HOST = "http://127.0.0.1:${address.port}"
}

internal fun detailRv(activity: Activity): RecyclerView = activity.findViewById(R.id.rv_bill_detail)

internal fun detailFragment(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fl_content)!!

/** The detail screen started with [intent] (as its caller started it), once its order is shown. */
internal fun openDetail(intent: Intent): BillDetailActivity {
    // An intent aimed at the wrong screen fails here, before any activity is built.
    assertEquals(BillDetailActivity::class.java.name, intent.component!!.className)
    val activity = Robolectric.buildActivity(BillDetailActivity::class.java, intent).setup().get()
    // The wait ends either when the screen closes itself (for an unknown order) or when the detail
    // list has rows.
    idleUntil { activity.isFinishing || (activity.findViewById<RecyclerView?>(R.id.rv_bill_detail)?.childCount ?: 0) > 0 }
    return activity
}

/** The detail screen as FixBillListFragment opens it for an order of the master's. */
internal fun openMine(orderNo: String, status: String): BillDetailActivity = openDetail(
    Intent(RuntimeEnvironment.getApplication(), BillDetailActivity::class.java)
        .putExtra("orderType", "大工").putExtra("billType", status).putExtra("billId", orderNo))

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class OrderPoolJobsTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = startBackend()
        signIn(server)
    }

    @After
    fun tearDown() = server.stop()

    // Opening the main screen shows the home page with the order pool.
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // The adapter count includes the header row, so 11 means the header plus a page of 10.
    private fun items(rv: RecyclerView) = rv.adapter!!.itemCount

    @Test
    fun browseTheOrderPool() {
        val main = home()
        val rv = main.findViewById<RecyclerView>(R.id.rv_home_gfix)
        val srl = main.findViewById<SmartRefreshLayout>(R.id.srl_home)
        idleUntil { items(rv) == 11 }
        // the header (today's orders: 8 of the 12), then the newest first, 10 to a page
        assertEquals(listOf("8", "门头招牌安装12", "(小工)", "施工时间：${server.state.order("O1012")!!.startWorkTime}",
            "施工地址：杭州市西湖区文三路12号", "订单编号：O1012"), textsOf(rv).take(6))
        // The countdown is checked by pattern, allowing 4 or 5 hours and any minutes, so the exact
        // time the test runs does not matter.
        assertTrue(textsOf(rv)[6].matches(Regex("距离关闭还剩2天[45]时\\d+分")))
        srl.autoLoadMore()
        // The second page adds the remaining 2 of the 12 orders.
        idleUntil { !srl.isLoading && items(rv) == 13 }
        // When the last page was short, `autoLoadMore` returns false and starts nothing.
        assertFalse("a short page is the last", srl.autoLoadMore())
        // someone grabs an order: pulling down shows the pool without it
        server.state.order("O1012")!!.orderStatus = 1
        srl.autoRefresh()
        idleUntil { !srl.isRefreshing && items(rv) == 11 }
        assertEquals(listOf("7", "门头招牌安装11"), textsOf(rv).take(2))
        srl.autoLoadMore()
        idleUntil { !srl.isLoading && items(rv) == 12 }
    }

    @Test
    fun setTheWorkAreaWithTheThreeLevelPicker() {
        val main = home()
        // The pool has to finish loading before the toolbar's area picker is opened.
        idleUntil { items(main.findViewById(R.id.rv_home_gfix)) > 0 }
        main.findViewById<View>(R.id.tv_home_toolbar_local).tap()
        val picker = ShadowDialog.getLatestDialog()
        val list = picker.findViewById<ListView>(com.quaritix.reslib.R.id.reslib_lv_selector)
        // This is re-read on each poll because the same list switches adapters as each level
        // loads.
        fun names() = list.adapter?.let { a -> (0 until a.count).map { a.getItem(it) } } ?: emptyList()
        idleUntil { names().isNotEmpty() }
        assertEquals(listOf("浙江省", "广东省", "江苏省", "北京市"), names())   // the country entry is left out
        for ((name, next) in listOf("浙江省" to "杭州市", "杭州市" to "上城区", "西湖区" to null)) {
            list.performItemClick(null, names().indexOf(name), 0)
            // Choosing a district has no level after it, so for that step there is nothing to wait
            // for.
            idleUntil { next == null || names().first() == next }
        }
        // Choosing the district saves the area, and the picker closes.
        idleUntil { toast == "工作区域设置成功" }
        assertFalse(picker.isShowing)
        val user = server.state.user("13800000001")!!
        assertEquals(listOf("浙江省", "杭州市", "西湖区"), listOf(user.workProvince, user.workCity, user.workArea))
    }

    @Test
    fun assignedOrdersBadgeAndList() {
        val main = home()
        val badge = main.findViewById<TextView>(R.id.tv_number)
        // The badge shows only once the assigned count has loaded.
        idleUntil { badge.isShown }
        assertEquals("2", badge.text.toString())
        main.findViewById<View>(R.id.cl_order).tap()
        val assignment = Robolectric.buildActivity(AssignmentActivity::class.java, nextStarted()).setup().get()
        val rv = assignment.findViewById<RecyclerView>(R.id.rv_zhipai)
        idleUntil { rv.childCount == 2 }
        assertEquals("指派订单", assignment.findViewById<TextView>(R.id.tv_tool_bar_title).text.toString())
        // The order numbers are sorted, so the test does not depend on the order of the rows.
        assertEquals(listOf("订单编号：O1101", "订单编号：O1102"), textsOf(rv).filter { it.startsWith("订单编号") }.sorted())
    }

    @Test
    fun failedLoadsOfThePoolAndOfTheAssignedOrders() {
        val main = home()
        val pool = main.findViewById<RecyclerView>(R.id.rv_home_gfix)
        val poolSrl = main.findViewById<SmartRefreshLayout>(R.id.srl_home)
        idleUntil { items(pool) == 11 }
        loadMoreFailingOnce(server, poolSrl)
        idleUntil { !poolSrl.isLoading && items(pool) == 13 }
        // ten more orders assigned: a second page
        server.state.orders.filter { it.orderNo <= "O1010" }.forEach { it.appointedTo += 1 }
        val assignment = Robolectric.buildActivity(AssignmentActivity::class.java).setup().get()
        val rv = assignment.findViewById<RecyclerView>(R.id.rv_zhipai)
        val srl = assignment.findViewById<SmartRefreshLayout>(R.id.srl_zhipai)
        idleUntil { items(rv) == 10 }
        loadMoreFailingOnce(server, srl)
        idleUntil { !srl.isLoading && items(rv) == 12 }
        // pulled down offline: the refresh ends and the rows stay
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network, a pull-down ends without a request. `autoRefresh` still returns
        // true, but the refresh has already stopped.
        connectivity.setActiveNetworkInfo(null)
        assertTrue(srl.autoRefresh())
        assertFalse(srl.isRefreshing)
        assertEquals(12, items(rv))
        // The original network is put back so the proxy check below can reach its server.
        connectivity.setActiveNetworkInfo(network)
        // a proxy's error page in place of the list
        val proxy = proxyErrorPage()
        srl.autoRefresh()
        idleUntil { !srl.isRefreshing }
        assertEquals("数据解析异常：<html>502</html>", toast)
        proxy.stop(0)
    }

    @Test
    fun grabAPoolOrderAtAPrice() {
        val main = home()
        clickRow(main.findViewById(R.id.rv_home_gfix), "订单编号：O1012")
        // The row tap started the detail screen. `openDetail` checks that intent and waits for the
        // order.
        val activity = openDetail(nextStarted())
        assertTrue(detailFragment(activity) is com.quaritix.gphfix.main.bill.detail.fragment.BillRobFragment)
        assertFalse("refusing is for assigned orders", activity.findViewById<View>(R.id.tv_tool_bar_right).isShown)
        val submit = activity.findViewById<TextView>(R.id.tv_bill_detail_submit)
        assertEquals("提 交", submit.text.toString())
        submit.tap()
        assertEquals("请填写价格后提交！", toast)
        // The empty price was turned down, so the backend has not set a master yet.
        assertEquals(null, server.state.order("O1012")!!.masterId)
        detailRv(activity).findViewById<EditText>(R.id.et_bill_offer_input).setText("666")
        submit.tap()
        idleUntil { activity.isFinishing }
        assertEquals("抢单成功，请等待雇主确认", toast)
        // A grab with a price records master 1, sets status 1 and stores the offered price.
        server.state.order("O1012")!!.let { assertEquals(listOf(1, 1, 666.0), listOf(it.masterId, it.orderStatus, it.realPrice)) }
    }

    @Test
    fun refuseAnAssignedOrder() {
        val main = home()
        main.findViewById<View>(R.id.cl_order).tap()
        val assignment = Robolectric.buildActivity(AssignmentActivity::class.java, nextStarted()).setup().get()
        clickRow(assignment.findViewById(R.id.rv_zhipai), "订单编号：O1102")
        val activity = openDetail(nextStarted())
        activity.findViewById<TextView>(R.id.tv_tool_bar_right).apply { assertEquals("拒绝", text.toString()) }.tap()
        assertTrue("确认拒绝订单" in dialogTexts())
        clickInDialog("确定")
        idleUntil { activity.isFinishing }
        assertEquals("已拒绝该订单", toast)
        // Refusing records master 1 in `refusedBy` and leaves the order assigned to nobody.
        server.state.order("O1102")!!.let { assertTrue(1 in it.refusedBy && it.appointedTo.isEmpty()) }
    }
}
