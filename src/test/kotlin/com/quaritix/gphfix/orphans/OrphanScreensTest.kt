/*
 * Robolectric tests that drive single screens against a local fake backend, checking what each
 * screen shows and what it stores. Before each test the IM singleton is reset, the backend is
 * started and the account is signed in against it. Each test opens its screen through `start` and
 * waits with `idleUntil` until loaded data appears in the views. It then checks the views, the
 * "share_data" preferences or the backend's recorded state. The `laidOut` helper gives views a
 * tall fixed size so every list row exists before texts are collected or clicked.
 */
package com.quaritix.gphfix.orphans

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.amap.api.location.AMapLocationClient
import com.quaritix.gphfix.R
import com.quaritix.gphfix.address.AddressChoiceActivity
import com.quaritix.gphfix.idleUntil
import com.quaritix.gphfix.main.bill.BillListActivity
import com.quaritix.gphfix.main.bill.detail.BigImageActivity
import com.quaritix.gphfix.main.bill.detail.BillDetailActivity
import com.quaritix.gphfix.main.bill.detail.fragment.BillAcceptanceFragment
import com.quaritix.gphfix.main.mine.profile.ProfileActivity
import com.quaritix.gphfix.main.mine.profile.fragment.AuthorizeFragment
import com.quaritix.gphfix.main.mine.profile.fragment.ProfileInputFragment
import com.quaritix.gphfix.signIn
import com.quaritix.gphfix.startBackend
import com.quaritix.gphfix.textsOf
import com.tencent.imsdk.TIMManager
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OrphanScreensTest {
    /**
     * Created anew for each test and stopped after it; the tests read `server.state` to see what a
     * screen sent.
     */
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The getter runs on every access, so each assertion reads the stored values at that moment
     * rather than an earlier snapshot.
     */
    private val prefs get() = app.getSharedPreferences("share_data", Context.MODE_PRIVATE).all

    @Before
    fun setUp() {
        TIMManager.getInstance().reset()
        // The backend has to be running before `signIn` can sign in against it.
        server = startBackend()
        signIn(server)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Int extras stay ints and every other value is put as its `toString()`, so a screen reading
     * `getIntExtra` gets e.g. `"BillListActivity_BillType" to 2` as the int 2. `setup()` takes the
     * activity through create, start and resume before it is returned.
     */
    private fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, Any>): T =
        Robolectric.buildActivity(cls, Intent(app, cls).apply {
            extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v.toString()) }
        }).setup().get()

    /** Lays [view] out on a long screen so lists create all their rows. */
    private fun <T : View> T.laidOut(): T = apply {
        // At 1080 by 9000 pixels, lists bind rows far below a normal screen's fold, so `textsOf`
        // and `findViewsWithText` can see all of them.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 9000)
    }

    private fun View.clickText(text: String) = findViewWithText(text).performClick()

    /**
     * `FIND_VIEWS_WITH_TEXT` matches case-insensitively on contained text, so the exact `==`
     * filter keeps "杭州市" from matching a longer label that contains it. `first` throws when
     * nothing matches, which fails the test.
     */
    private fun View.findViewWithText(text: String): View =
        ArrayList<View>().also { laidOut().findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { (it as TextView).text == text }

    /** Both lists have loaded: the provinces, and the cities of the first one on the right. */
    private fun Activity.listed() =
        findViewById<View>(R.id.top_lv_add).visibility == View.VISIBLE && findViewById<RecyclerView>(R.id.top_rv_addrig).adapter != null

    @Test
    fun pickACityFromTheListBySearchAndByGps() {
        // the list: provinces on the left, their cities on the right
        var activity = start(AddressChoiceActivity::class.java)
        val root = activity.window.decorView
        // Both lists must be filled before the header is read; before any pick it shows "全国".
        idleUntil { activity.listed() }
        assertEquals("全国", activity.findViewById<TextView>(R.id.tv_location).text)
        // Selects position 1 of the province list. The wait on "宁波市" below confirms that the right
        // list switched to that province's cities.
        activity.findViewById<ListView>(R.id.top_lv_add).performItemClick(null, 1, 1) // 浙江省
        idleUntil { textsOf(root.laidOut()).contains("宁波市") }
        root.clickText("杭州市")
        // A city picked from the list is stored without its last character ("杭州"), with an Int
        // area code and "1" as a string.
        assertEquals(listOf("杭州", 330100, "1"), listOf(prefs["location"], prefs["adCode"], prefs["initLocation"]))
        // Picking a city closes the screen.
        assertTrue(activity.isFinishing)

        // search
        activity = start(AddressChoiceActivity::class.java)
        idleUntil { activity.listed() }
        // The second start shows the city stored by the first pick.
        assertEquals("杭州", activity.findViewById<TextView>(R.id.tv_location).text)
        val search = activity.findViewById<EditText>(R.id.edit_search_city)
        // Records the number of text watchers so that clearing and retyping can later be checked
        // not to register more.
        val watchers = shadowOf(search as TextView).watchers.size
        search.setText("广")
        // A search hides the province list and shows matching cities instead.
        idleUntil { activity.findViewById<View>(R.id.top_lv_add).visibility == View.GONE && textsOf(activity.window.decorView.laidOut()).contains("广州市") }
        // clearing the box lists all again, and the box still sends one search a change
        search.setText("")
        // Once the box is cleared, both lists load again and the right list includes "浙江省".
        idleUntil { activity.listed() && textsOf(activity.findViewById<View>(R.id.top_rv_addrig).laidOut()).contains("浙江省") }
        // The watcher count is unchanged after the box is cleared.
        assertEquals(watchers, shadowOf(search as TextView).watchers.size)
        search.setText("广")
        idleUntil { activity.findViewById<View>(R.id.top_lv_add).visibility == View.GONE && textsOf(activity.window.decorView.laidOut()).contains("广州市") }
        activity.window.decorView.clickText("广州市")
        // Unlike a list pick, a search pick stores the full name "广州市"; the area code is again an
        // Int.
        assertEquals(listOf("广州市", 440100, "1"), listOf(prefs["location"], prefs["adCode"], prefs["initLocation"]))

        // GPS: the device's last fix, resolved by its geocoder
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is stamped with the current time.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.27; longitude = 120.15; time = System.currentTimeMillis() })
        // The geocoder answers with one address whose area code and city code travel as strings in
        // its extras.
        shadowOf(AMapLocationClient.getGeocoder(app)).setFromLocation(listOf(Address(Locale.CHINA).apply {
            locality = "杭州市"
            extras = Bundle().apply { putString("adCode", "330106"); putString("cityCode", "0571") }
        }))
        activity = start(AddressChoiceActivity::class.java)
        // The first tap starts locating; the wait holds until the resolved name appears without
        // its last character.
        activity.findViewById<View>(R.id.rl_location).performClick()
        idleUntil { activity.findViewById<TextView>(R.id.tv_location_name).text == "杭州" }
        // A second tap on the same row picks the located city.
        activity.findViewById<View>(R.id.rl_location).performClick()
        // The area code here is the string from the address extras, unlike the Int stored by list
        // and search picks.
        assertEquals(listOf("杭州", "330106", "1"), listOf(prefs["location"], prefs["adCode"], prefs["initLocation"]))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun billListByType() {
        // The list index is the type extra. Each title is paired with the backend order numbers
        // expected for it, e.g. type 1 "待确定" expects O2203, O2202, O2201.
        val expected = listOf("全部订单" to 2201..2211, "待确定" to 2201..2203, "服务中" to 2204..2205, "待验收" to 2206..2206, "已完成" to 2207..2210)
        expected.forEachIndexed { type, (title, orders) ->
            val activity = start(BillListActivity::class.java, "BillListActivity_BillType" to type)
            val root = activity.window.decorView
            // Waits until at least one order row has been bound.
            idleUntil { textsOf(root.laidOut()).any { it.startsWith("订单编号") } }
            assertEquals(title, activity.findViewById<TextView>(R.id.tv_tool_bar_title).text)
            val shown = textsOf(root).filter { it.startsWith("订单编号") }
            // Newest first and at most 10 rows. "全部订单" covers 11 orders, so it shows O2211 down to
            // O2202 and leaves O2201 off this page.
            assertEquals(orders.reversed().take(10).map { "订单编号：O$it" }, shown) // newest first, one page
        }
    }

    @Test
    fun bigImageShowsTheUrlAndCloses() {
        val file = File(app.cacheDir, "big.png")
        // A real 40x30 PNG on disk gives the image loader something it can decode from the plain
        // file path passed as "url".
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = start(BigImageActivity::class.java, "url" to file.path)
        val image = activity.findViewById<ImageView>(R.id.iv_big_image)
        // The image loads asynchronously, so the test waits for a drawable before tapping.
        idleUntil { image.drawable != null }
        image.performClick()
        // Tapping the image closes the screen.
        idleUntil { activity.isFinishing }
    }

    @Test
    fun authorizeLeadsToProfileInput() {
        val activity = start(ProfileActivity::class.java)
        // This is the activity's own fragment stack; `openFragment` pushes onto it.
        val stack = activity.getGPHFragmentManager()!!
        stack.openFragment(AuthorizeFragment())
        idleUntil { stack.getFragments().last().view != null }
        val authorize = stack.getFragments().last().requireView()
        assertEquals("授权声明", authorize.findViewById<TextView>(R.id.tv_tool_bar_title).text)
        authorize.findViewById<View>(R.id.tv_authorize_agree).performClick()
        // Agreeing pushes the input page. The count of 3 is the screen's starting fragment plus
        // the authorize and input pages.
        idleUntil { stack.getFragments().last() is ProfileInputFragment && stack.getFragments().last().isResumed }
        assertEquals(3, stack.getCount())
        // Back on the input page asks for confirmation; choosing "退出" pops back to the authorize
        // page.
        activity.onBackPressed()
        ShadowDialog.getLatestDialog().window!!.decorView.clickText("退出") // 是否退出编辑？
        idleUntil { stack.getFragments().last() is AuthorizeFragment }
        // The authorize view captured earlier is reused; declining pops it, leaving only the
        // starting fragment.
        authorize.findViewById<View>(R.id.tv_authorize_agree_not).performClick()
        idleUntil { stack.getCount() == 1 }
    }

    @Test
    fun billAcceptanceUploadsPhotosAndSubmits() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The uploader's local directory is pointed into the cache; the last assertion looks for
        // the uploaded file there.
        System.setProperty("qiniu.local.dir", File(app.cacheDir, "qiniu").path)
        val activity = start(BillDetailActivity::class.java, "orderType" to "大工", "billType" to "服务中", "billId" to "O2204")
        val stack = activity.getGPHFragmentManager()!!
        // the detail under it has loaded (its sections are in the list), so no answer is left for a gone view
        idleUntil { (stack.getFragments()[0].view?.findViewById<RecyclerView>(R.id.rv_bill_detail)?.adapter?.itemCount ?: 0) > 0 }
        // `newInstance` returns a wider type, hence the cast.
        val fragment = BillAcceptanceFragment.newInstance("O2204", "大工") as BillAcceptanceFragment
        stack.openFragment(fragment)
        // The submit button becomes visible once the page has loaded.
        idleUntil { fragment.view?.findViewById<View>(R.id.tv_bill_detail_submit)?.visibility == View.VISIBLE }
        val page = fragment.requireView()
        assertEquals("待验收", page.findViewById<TextView>(R.id.tv_tool_bar_title).text)
        val submit = page.findViewById<View>(R.id.tv_bill_detail_submit)
        // Submitting with no photo is refused with a toast.
        submit.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "请上传至少一张施工图" }

        // slot 1 -> 从相册选择 -> the album answers with a picture
        page.laidOut().findViewById<View>(R.id.iv_bill_pic_img1).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().window!!.decorView.clickText("从相册选择")
        // Takes the album intent the screen started. Passing that same intent to `receiveResult`
        // routes the answer to the matching request.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picture = Uri.parse("content://media/external/images/media/7")
        // Real JPEG bytes are served for the content URI so the screen can read the picked
        // picture.
        shadowOf(app.contentResolver).registerInputStream(picture,
            ByteArrayOutputStream().also { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray().inputStream())
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        // The slot's delete button appears only once the slot holds a picture.
        idleUntil { page.laidOut().findViewById<View>(R.id.tv_publish_fix_delete_img1).visibility == View.VISIBLE }
        page.laidOut().findViewById<EditText>(R.id.et_bill_advise_input).setText("现场电源已改线")

        // With a photo and an advice text in place, the same button now succeeds.
        submit.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "已提交验收，请等待雇主确认" }
        val order = server.state.order("O2204")!!
        // Submitting acceptance sets the order status to 3 and saves the advice text and one image
        // name. That name resolves to a file under the local upload directory.
        assertEquals(3, order.orderStatus)
        assertEquals("现场电源已改线", order.masterComplaintAdvice)
        assertEquals(1, order.afterConstructionImg.size)
        assertTrue(File(System.getProperty("qiniu.local.dir"), order.afterConstructionImg[0]).isFile)
    }
}
