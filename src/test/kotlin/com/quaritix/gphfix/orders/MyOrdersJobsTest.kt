/*
 * Robolectric tests that drive the master's order screens against a `BackendServer` started fresh
 * for each test. They cover the order list tabs by status, the detail screen chosen by order
 * status, and the detail's actions: changing the quote, starting work, closing, submitting
 * finished work with photos, answering an extension request, deleting, map navigation and calling
 * the contact. Each test acts only through taps, text input and dialog buttons. It then checks
 * three things: the latest toast, the views, and the order record in `server.state`. The helpers
 * in OrderPoolJobsTest.kt (`tap`, `openMine`, `clickInDialog`, `toast`) wait on the main looper,
 * so asynchronous replies land before the assertions run.
 */
package com.quaritix.gphfix.orders

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import com.qiniu.android.storage.UploadManager
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.FrgmPagerAdapter
import com.quaritix.gphfix.idleFor
import com.quaritix.gphfix.idleUntil
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.main.bill.detail.BillDetailActivity
import com.quaritix.gphfix.main.bill.detail.fragment.BillAcceptanceNewFragment
import com.quaritix.gphfix.main.bill.detail.fragment.BillClosedFragment
import com.quaritix.gphfix.main.bill.detail.fragment.BillDefineFragment
import com.quaritix.gphfix.main.bill.detail.fragment.BillFinishedFragment
import com.quaritix.gphfix.main.bill.detail.fragment.BillInServiceFragment
import com.quaritix.gphfix.main.bill.detail.fragment.BillRobFragment
import com.quaritix.gphfix.signIn
import com.quaritix.gphfix.startBackend
import com.quaritix.gphfix.textsOf
import com.quaritix.reslib.imgview.ImageBrowseActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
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
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The very tall window lets whole lists and detail rows be laid out as RecyclerView children.
 * `rows`, `childCount` and `findViewById` only see laid-out children, and `tap` needs the view to
 * be shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MyOrdersJobsTest {
    /**
     * Set anew in `setUp` for each test, so order changes made by one test never reach the next.
     */
    private lateinit var server: BackendServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The backend has to be running before `signIn`, which takes it as an argument.
        server = startBackend()
        signIn(server)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The `!!` makes a test fail right at the lookup if the backend has no order with that number.
     */
    private fun order(orderNo: String) = server.state.order(orderNo)!!

    /**
     * The detail screen's bottom action button. Its label depends on the order's state: "改 价",
     * "立即开工", "完 工" or "提 交".
     */
    private fun submitOf(activity: Activity) = activity.findViewById<TextView>(R.id.tv_bill_detail_submit)

    /** Picture slot [id] of the detail's picture row, once Glide has drawn a fetched picture there (not the slot's own art). */
    private fun drawn(activity: Activity, id: Int): View {
        // The placeholder art is compared by `constantState`, because every loaded drawable is a
        // new instance. A slot whose drawable shares the placeholder's state has not received its
        // picture yet.
        val art = ContextCompat.getDrawable(app, R.drawable.img_bill_pic)!!.constantState
        // This is a lambda so that each poll looks the slot up again, since the detail rows can be
        // rebound while the picture loads.
        val slot = { detailRv(activity).findViewById<ImageView?>(id) }
        // A slot that is missing or has no drawable yet counts as not drawn, so the wait goes on.
        idleUntil { slot()?.drawable?.let { it.constantState != art } ?: false }
        return slot()!!
    }

    /**
     * Yields a small non-empty JPEG (40×30 pixels, quality 90). It stands in for both the album
     * picture and the camera shot.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun myOrdersByStatusInSixTabs() {
        // `setup()` takes the activity through create, start and resume, so the tabs exist before
        // the tap.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.rb_main_bill).tap()
        val pager = main.findViewById<ViewPager>(R.id.vp_bill)
        val tabs = main.findViewById<View>(R.id.stl_bill)
        // `mapOf` keeps insertion order, so each key's index is the tab position the pager must
        // move to. The value is the number of rows that tab must list.
        val shown = mapOf("全部" to 10, "待确定" to 3, "服务中" to 2, "待验收" to 1, "已完成" to 4, "已关闭" to 1)
        val opened = shown.keys.mapIndexed { index, label ->
            (viewsWithText(tabs, label).single().parent as View).tap()
            assertEquals(index, pager.currentItem)
            val rv = (pager.adapter as FrgmPagerAdapter).getItem(index).requireView().findViewById<RecyclerView>(R.id.rv_fragment_fix_bill_list)
            // The check waits for both the adapter count and at least one laid-out row. Without
            // the second condition, `rows(rv)` could still be empty.
            idleUntil { rv.adapter?.itemCount == shown[label] && rv.childCount > 0 }
            val statuses = rows(rv).map { it.findViewById<TextView>(R.id.tv_mine_bill_status).text.toString() }
            // Tab 0 mixes statuses, so only its label is checked. For every other tab, `single()`
            // fails if any row's status differs from the tab's label.
            assertEquals(label, if (index == 0) "全部" else statuses.toSet().single())
            // a row opens the detail screen with its status
            rows(rv).last().tap()
            // `nextStarted` takes the intent off the queue. `opened` collects one intent per tab,
            // so index 2 is the one opened from the 服务中 tab.
            nextStarted().also { assertEquals(statuses.last(), it.getStringExtra("billType")) }
        }
        val intent = opened[2]
        // The list passes three extras to the detail: the status, the order number and the order
        // type.
        assertEquals(listOf("服务中", "O2204", "大工"), listOf("billType", "billId", "orderType").map { intent.getStringExtra(it) })
        assertTrue(detailFragment(openDetail(intent)) is BillInServiceFragment)
    }

    @Test
    fun detailOpenedWithOnlyTheOrderNumberShowsTheFragmentOfItsStatus() {
        // as NotifyReceiver opens it: billId alone, the status comes from /installmasterorder/detail
        val expected = mapOf("O1001" to BillRobFragment::class, "O2201" to BillDefineFragment::class, "O2204" to BillInServiceFragment::class,
            "O2206" to BillAcceptanceNewFragment::class, "O2207" to BillFinishedFragment::class, "O2211" to BillClosedFragment::class)
        // `orderNo` is the assertion message, so a failure names the order whose fragment was
        // wrong.
        for ((orderNo, fragment) in expected) {
            val activity = openDetail(Intent(app, BillDetailActivity::class.java).putExtra("billId", orderNo))
            assertEquals(orderNo, fragment, detailFragment(activity)::class)
            assertTrue(textsOf(detailRv(activity)).contains("订单编号：$orderNo"))
        }
        // a status it does not list (settling) falls back to the rob page
        order("O2207").orderStatus = -1
        assertTrue(detailFragment(openDetail(Intent(app, BillDetailActivity::class.java).putExtra("billId", "O2207"))) is BillRobFragment)
        // For an order number the backend does not know, the screen finishes itself. `openDetail`
        // returns because its wait also ends on `isFinishing`.
        val unknown = openDetail(Intent(app, BillDetailActivity::class.java).putExtra("billId", "O9999"))
        assertTrue(unknown.isFinishing)
        assertEquals("订单不存在", toast)
    }

    @Test
    fun myOrdersAfterALateReplyAFailedLoadMoreAndAProxyPage() {
        // The controller is kept so the activity can be paused and resumed while a request is in
        // flight.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.rb_main_bill).tap()
        val list = (controller.get().findViewById<ViewPager>(R.id.vp_bill).adapter as FrgmPagerAdapter).getItem(0).requireView()
        val rv = list.findViewById<RecyclerView>(R.id.rv_fragment_fix_bill_list)
        val srl = list.findViewById<SmartRefreshLayout>(R.id.srl_fragment_fix_bill_list)
        // The first page holds 10 orders.
        idleUntil { rv.adapter?.itemCount == 10 }
        // back on the screen while a load-more is in flight: its late reply is not page 1
        srl.autoLoadMore()
        // Resuming the activity reloads the list while the earlier load-more is still waiting for
        // its reply.
        controller.pause().resume()
        idleUntil { !srl.isLoading && rv.adapter?.itemCount == 10 }
        // This extra wait gives the late reply time to arrive. The count must still be 10
        // afterwards.
        idleFor(300)
        assertEquals(10, rv.adapter?.itemCount)
        // The first load-more is refused and the second succeeds. That second page adds one row,
        // so the count becomes 11.
        loadMoreFailingOnce(server, srl)
        idleUntil { !srl.isLoading && rv.adapter?.itemCount == 11 }
        // a proxy's error page in place of the list
        val proxy = proxyErrorPage()
        srl.autoRefresh()
        idleUntil { !srl.isRefreshing }
        assertEquals("数据解析异常：<html>502</html>", toast)
        // `stop(0)` closes the proxy at once, without waiting for open exchanges to finish.
        proxy.stop(0)
    }

    @Test
    fun changeTheQuote() {
        val activity = openMine("O2201", "待确定")
        // The title joins the status with the sub-state: 待雇佣 while the quote can still change.
        assertEquals("待确定（待雇佣）", activity.findViewById<TextView>(R.id.tv_tool_bar_title).text.toString())
        val input = detailRv(activity).findViewById<EditText>(R.id.et_bill_offer_input)
        assertEquals("880", input.text.toString())
        // An empty price is turned down on the device with a toast, before any dialog is shown.
        input.setText("")
        submitOf(activity).apply { assertEquals("改 价", text.toString()) }.tap()
        assertEquals("请填写价格后提交修改！", toast)
        input.setText("950")
        submitOf(activity).tap()
        // The confirmation dialog repeats the entered price.
        assertTrue("是否确认修改价格为950元？" in dialogTexts())
        clickInDialog("确定")
        idleUntil { toast == "改价成功" }
        // The backend now stores 950. The screen then reloads, and the input shows the stored
        // value.
        assertEquals(950.0, order("O2201").realPrice, 0.0)
        idleUntil { detailRv(activity).findViewById<EditText>(R.id.et_bill_offer_input)?.text.toString() == "950" }
    }

    @Test
    fun startWork() {
        // `hire` moves the order into its waiting-to-start sub-state. The title becomes 待开工, and
        // the button starts the work.
        server.state.hire("O2201")
        val activity = openMine("O2201", "待确定")
        assertEquals("待确定（待开工）", activity.findViewById<TextView>(R.id.tv_tool_bar_title).text.toString())
        submitOf(activity).apply { assertEquals("立即开工", text.toString()) }.tap()
        idleUntil { activity.isFinishing }
        assertEquals("已开工", toast)
        // Status 2 is the in-service state, the same one the 服务中 tab lists.
        assertEquals(2, order("O2201").orderStatus)
    }

    @Test
    fun closeAnOrderWaitingToBeHired() {
        val activity = openMine("O2201", "待确定")
        viewsWithText(detailRv(activity), "关闭订单").single().tap()
        assertTrue("是否确认关闭订单？" in dialogTexts())
        clickInDialog("确认")
        idleUntil { activity.isFinishing }
        assertEquals("订单已关闭", toast)
        // Status 5 is the closed state.
        assertEquals(5, order("O2201").orderStatus)
    }

    @Test
    fun subStatusDecidesTheActionsOfAnOrderToConfirm() {
        // waiting for service: no action button, and closing refunds the customer
        val activity = openMine("O2203", "待确定")
        assertEquals("待确定（待服务）", activity.findViewById<TextView>(R.id.tv_tool_bar_title).text.toString())
        // In the waiting-for-service sub-state, the action button is hidden and so is the quote
        // input.
        assertFalse(submitOf(activity).isShown)
        assertTrue(detailRv(activity).findViewById<EditText>(R.id.et_bill_offer_input).visibility != View.VISIBLE)
        viewsWithText(detailRv(activity), "关闭订单").single().tap()
        clickInDialog("确认")
        idleUntil { activity.isFinishing }
        assertEquals("订单已关闭，款项将原路退回给雇主", toast)
        assertEquals(5, order("O2203").orderStatus)
    }

    @Test
    fun submitTheFinishedWorkForAcceptance() {
        // FileProvider keeps the roots it read in a static cache: drop those of an earlier test's files folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        System.setProperty(UploadManager.DIR_PROPERTY, File(app.cacheDir, "qiniu").path)
        // With these permissions granted, both the album path and the camera path skip the
        // permission request. That request is exercised in `albumRefusedWithoutThePermission`.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = openMine("O2204", "服务中")
        submitOf(activity).apply { assertEquals("完 工", text.toString()) }.tap()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_acceptance_submit).tap()
        // Submitting with no photo is turned down before anything is uploaded.
        assertEquals("请上传至少一张施工图", toast)
        // a photo from the album
        dialog.findViewById<View>(R.id.iv_bill_pic_img1).tap()
        clickInDialog("从相册选择")
        // Picking from the album starts an ACTION_PICK activity for a result. The result is
        // answered with a file URI pointing at a JPEG in the cache dir.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val album = File(app.cacheDir, "album.jpg").apply { writeBytes(jpeg()) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(album)))
        // A slot's delete icon appears only once it holds a picture, so it marks that the picked
        // photo was taken in.
        idleUntil { dialog.findViewById<View>(R.id.tv_publish_fix_delete_img1).isShown }
        // a photo from the camera, written where the camera is told to
        dialog.findViewById<View>(R.id.iv_bill_pic_img2).tap()
        clickInDialog("拍照")
        val shot = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // The camera intent carries the URI the app wants the photo written to. The test writes
        // the JPEG there, as a camera app would, and returns no result data.
        val output = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(jpeg()) }
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null)
        idleUntil { dialog.findViewById<View>(R.id.tv_publish_fix_delete_img2).isShown }
        dialog.findViewById<EditText>(R.id.et_acceptance_advice).setText("现场电源已改线")
        dialog.findViewById<View>(R.id.tv_acceptance_submit).tap()
        idleUntil { activity.isFinishing }
        assertEquals("已提交验收，请等待雇主确认", toast)
        order("O2204").let {
            // Status 3 is the state listed under 待验收. Two keys were stored, one per photo.
            assertEquals(listOf(3, 2), listOf(it.orderStatus, it.afterConstructionImg.size))
            assertEquals("现场电源已改线", it.masterComplaintAdvice)
            // The key is the assertion message, so a missing or empty upload names its key.
            it.afterConstructionImg.forEach { key -> assertTrue(key, File(UploadManager.storeDir(), key).length() > 0) }
        }
        // the photos show in the order's 待验收 detail and open in the image browser
        val detail = openMine("O2204", "待验收")
        drawn(detail, R.id.iv_bill_pic_img2)
        drawn(detail, R.id.iv_bill_pic_img1).tap()
        // Tapping a picture started the image browser. It is built from that intent, and the wait
        // ends when the first page shows a drawable.
        val browser = Robolectric.buildActivity(ImageBrowseActivity::class.java, nextStarted()).setup().get()
        val pager = browser.findViewById<ViewPager>(com.quaritix.reslib.R.id.reslib_vp_browse)
        idleUntil { (pager.getChildAt(0) as ImageView?)?.drawable != null }
    }

    @Test
    fun albumRefusedWithoutThePermission() {
        val activity = openMine("O2204", "服务中")
        submitOf(activity).tap()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iv_bill_pic_img1).tap()
        clickInDialog("从相册选择")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The denial is fed back exactly as the system would deliver it, using the request's own
        // code and permission list.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil { toast == "无法获取图片！" }
        // The sequence drains every activity started for a result until none is left. None of them
        // may be the album picker.
        assertFalse(generateSequence { shadowOf(activity).nextStartedActivityForResult }.any { it.intent.action == Intent.ACTION_PICK })
    }

    @Test
    fun approveAnExtensionRequest() {
        // O2205 has a pending extension request, so its dialog opens with the detail screen.
        val activity = openMine("O2205", "服务中")
        assertTrue("师傅您好，您收到一笔续工订单\n总金额：¥200元 天数：2天" in dialogTexts())
        clickInDialog("同意")
        idleUntil { activity.isFinishing }
        assertEquals("已同意续工", toast)
        // After approving, `postponeStatus` is 1. The work days become the string "4", and the
        // price becomes 1080.0.
        order("O2205").let { assertEquals(listOf(1, "4", 1080.0), listOf(it.postponeStatus, it.workDay, it.realPrice)) }
    }

    @Test
    fun extensionDialogOnlyWhilePendingAndRefusing() {
        val plain = openMine("O2204", "服务中")
        // With no pending request, no dialog is showing. `getLatestDialog` may return null, and
        // that also counts as not showing.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)
        // Finishing the first screen keeps it apart from the second one opened on the same order.
        plain.finish()
        server.state.postpone("O2204", "150", "1")
        val activity = openMine("O2204", "服务中")
        clickInDialog("拒绝")
        idleUntil { activity.isFinishing }
        assertEquals("已拒绝续工", toast)
        // After refusing, `postponeStatus` is 2 and the work days stay "2". The requested extra
        // day is not added.
        assertEquals(listOf(2, "2"), order("O2204").let { listOf(it.postponeStatus, it.workDay) })
    }

    @Test
    fun viewAnOrderWaitingForAcceptance() {
        val activity = openMine("O2206", "待验收")
        // The complaint text arrives with the detail reply, so the wait ensures the whole order is
        // bound.
        idleUntil { textsOf(detailRv(activity)).contains("现场电源位置与图纸不符") }
        // Texts are read from the whole window because the status and title sit outside the detail
        // list.
        val texts = textsOf(activity.window.decorView)
        assertTrue(texts.containsAll(listOf("待验收", "订单编号：O2206", "联系人：李先生", "施工后效果图", "投诉建议")))
        assertFalse(submitOf(activity).isShown)
        // the seeded pictures show
        drawn(activity, R.id.iv_bill_pic_img1)
        drawn(activity, R.id.iv_bill_pic_img2)
        // pulled down once the order has five: the reused row shows all five slots
        order("O2206").afterConstructionImg.addAll(listOf("STORE/order/a3.jpg", "STORE/order/a4.jpg", "STORE/order/a5.jpg"))
        val srl = activity.findViewById<SmartRefreshLayout>(R.id.srl_bill_detail).apply { autoRefresh() }
        idleUntil { !srl.isRefreshing && detailRv(activity).findViewById<View?>(R.id.iv_bill_pic_img5) != null }
        assertEquals(View.VISIBLE, detailRv(activity).findViewById<View>(R.id.iv_bill_pic_img5).visibility)
    }

    @Test
    fun deleteAFinishedAndAClosedOrder() {
        for ((orderNo, status) in listOf("O2207" to "已完成", "O2211" to "已关闭")) {
            val activity = openMine(orderNo, status)
            // Finished and closed orders both offer 删除 in the toolbar.
            activity.findViewById<TextView>(R.id.tv_tool_bar_right).apply { assertEquals("删除", text.toString()) }.tap()
            assertTrue("确认删除此订单" in dialogTexts())
            clickInDialog("确定")
            idleUntil { activity.isFinishing }
            assertEquals("删除成功", toast)
            // The order is only flagged as deleted, so `order()` still finds it.
            assertTrue(order(orderNo).deleted)
        }
    }

    @Test
    fun navigateWithAMapApp() {
        val activity = openMine("O2207", "已完成")
        // Each tap on the location icon opens the chooser of map apps again.
        detailRv(activity).findViewById<View>(R.id.iv_bill_detail_location).tap()
        clickInDialog("百度地图")
        assertEquals("您尚未安装百度地图", toast)
        // Without Baidu Maps installed, the app toasts and opens that app's store page through a
        // market link.
        nextStarted().let { assertEquals(listOf(Intent.ACTION_VIEW, "market://details?id=com.baidu.BaiduMap"), listOf(it.action, it.dataString)) }
        // Installing the Amap package in Robolectric's package manager makes the app hand over a
        // route URI with the order's coordinates.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        detailRv(activity).findViewById<View>(R.id.iv_bill_detail_location).tap()
        clickInDialog("高德地图")
        assertEquals("amapuri://route/plan/?dlat=30.274085&dlon=120.155070&d&dev=0&t=0", nextStarted().dataString)
        // no store app takes market links: the toast, and the chooser closes
        shadowOf(app).checkActivities(true)
        detailRv(activity).findViewById<View>(R.id.iv_bill_detail_location).tap()
        clickInDialog("腾讯地图")
        assertEquals("您尚未安装腾讯地图", toast)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun callTheOrderContact() {
        val activity = openMine("O2204", "服务中")
        detailRv(activity).findViewById<View>(R.id.iv_bill_contacts_call).tap()
        // The contact's number is handed to the dialer. Nothing is dialed directly.
        nextStarted().let { assertEquals(listOf(Intent.ACTION_DIAL, "tel:13900000001"), listOf(it.action, it.dataString)) }
    }
}
