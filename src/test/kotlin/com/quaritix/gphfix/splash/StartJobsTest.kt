/*
 * Drives the app's start: the splash's agreement dialog, notification prompt, storage request,
 * update check and download, then the guide and the screen chosen after it. Top-level internal
 * helpers run the paused main looper (`waitFor`, `click`) and read the latest dialog. `nextScreen`
 * takes the next started activity and skips permission requests. Each test configures the
 * backend's version answer and the stored agreement, permission and notification state, then
 * launches the splash. Tests that need the splash to move on answer its storage request through
 * `answerStorage`.
 */
package com.quaritix.gphfix.splash

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import backend.Version
import cn.jpush.android.api.JPushInterface
import com.quaritix.gphfix.R
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.login.LoginActivity
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.signIn
import com.quaritix.gphfix.startBackend
import com.quaritix.gphfix.textsOf
import com.quaritix.reslib.utils.DownloadService
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.sun.net.httpserver.HttpServer
import com.tencent.imsdk.TIMManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

private val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, its clock too (the splash hands over after a delay), until [done] holds. */
internal fun waitFor(done: () -> Boolean) {
    // Gives up after 10 seconds of wall time; `check` throws with the message below.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
        // Advances the main looper's clock by 50 ms so delayed posts such as the splash's handover
        // run. The short sleep lets background threads, like HTTP calls, make progress between
        // rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** The next screen the app opens, waiting for it (the system's permission dialogs left out). */
internal fun nextScreen(): Intent {
    waitFor {
        // Permission-request activities are consumed and dropped, so only a real screen ends the
        // wait.
        while (shadowOf(app).peekNextStartedActivity()?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) shadowOf(app).nextStartedActivity
        shadowOf(app).peekNextStartedActivity() != null
    }
    // Consumes the intent it returns.
    return shadowOf(app).nextStartedActivity
}

internal fun click(view: View) {
    view.performClick()
    // Runs the work the click posted, so the dialogs and toasts it causes are in place before the
    // next line.
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun clickInDialog(id: Int) = click(ShadowDialog.getLatestDialog().findViewById(id))

internal fun dialogTexts() = textsOf(ShadowDialog.getLatestDialog().window!!.decorView)

internal fun launchSplash(): ActivityController<SplashActivity> = Robolectric.buildActivity(SplashActivity::class.java).setup()

/** A start that has seen the guide: the agreement is accepted (BaseApplication.initData runs), storage granted. */
internal fun startAfterGuide(): Intent {
    // Marks the guide as seen and grants storage. Clicking "yes" in the agreement dialog then lets
    // the splash hand over, and that next intent is returned.
    SharedPreferencesUtils.setParam(app, GuideActivity.START_MAIN, true)
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    launchSplash()
    clickInDialog(R.id.tv_pact_yes)
    return nextScreen()
}

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        TIMManager.getInstance().reset()
        server = startBackend()
    }

    @After
    fun tearDown() {
        server.stop()
        AccountHelper.setToken(app, "")
    }

    private fun pref(key: String, default: Any) = SharedPreferencesUtils.getParam(app, key, default)

    private fun notifications(enabled: Boolean) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(enabled)

    /** Answers the splash's storage request as the system dialog does: granted, denied, or denied for good. */
    private fun answerStorage(splash: Activity, granted: Boolean, askAgain: Boolean = true) {
        // The rationale flag set per permission decides whether a denial is final: `askAgain =
        // false` reports denied for good.
        val request = shadowOf(splash).lastRequestedPermission
        val permissions = request.requestedPermissions
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, askAgain) }
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result.
        splash.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }

    private fun acceptedAndGranted(): SplashActivity {
        // A stored "yes" means the agreement is accepted, so no agreement dialog opens.
        SharedPreferencesUtils.setParam(app, "PAct", "yes")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        return launchSplash().get()
    }

    /**
     * Waits until the latest dialog is showing and one of its texts equals `title`.
     */
    private fun waitForDialog(title: String) = waitFor { ShadowDialog.getLatestDialog()?.let { it.isShowing && title in dialogTexts() } == true }

    @Test
    fun privacyAgreement() {
        val declined = launchSplash().get()
        assertEquals(listOf("《入驻协议》", "《平台规则》", "退出", "同意"), dialogTexts())
        // A horizontal margin below 1 is a share of the screen width rather than pixels.
        assertTrue(ShadowDialog.getLatestDialog().window!!.attributes.horizontalMargin < 1f) // a share of the width
        clickInDialog(R.id.wv_pact_rule_pact)
        // The rule link opens a browser intent on the rules page.
        assertEquals("http://app.shop.example/agreement/installPAct.html", shadowOf(app).nextStartedActivity.dataString)
        clickInDialog(R.id.tv_pact_no)
        // Declining closes the splash and stores nothing, so "PAct" stays at the default.
        assertTrue(declined.isFinishing)
        assertEquals("", pref("PAct", ""))

        val accepted = launchSplash().get()
        clickInDialog(R.id.tv_pact_yes)
        assertEquals("yes", pref("PAct", ""))
        // Accepting stores "yes" and registers with JPush, which then has a registration id.
        assertTrue(JPushInterface.getRegistrationID(app).isNotEmpty())
        answerStorage(accepted, granted = true)
        // The guide has not been seen, so granting storage leads to it.
        assertEquals(GuideActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun notificationPromptAndStoragePermission() {
        notifications(false)
        val splash = launchSplash().get()
        clickInDialog(R.id.tv_pact_yes)
        // With notifications off, accepting the agreement brings up this prompt.
        assertEquals(listOf("提示", "检测到通知权限没常有被开启，未开启则无法正使用，是否去开启？", "取消", "去开启"), dialogTexts())
        clickInDialog(R.id.reslib_tv_hint_left)
        // Cancelling the prompt only shows a toast; a storage denial that can still be asked again
        // leads on to the guide as well.
        assertEquals("通知可在设置页面开启", ShadowToast.getTextOfLatestToast())
        answerStorage(splash, granted = false)
        assertEquals(GuideActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun notificationsTurnedOnAndStorageDeniedForGoodGoOnToo() {
        notifications(false)
        SharedPreferencesUtils.setParam(app, "PAct", "yes")
        val controller = launchSplash()
        clickInDialog(R.id.reslib_tv_hint_right)
        // The right button opens the app's notification settings.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(app).nextStartedActivity.action)
        notifications(true)
        // Pausing and resuming has the splash look at notifications again after they were turned
        // on.
        controller.pause().resume()
        answerStorage(controller.get(), granted = false, askAgain = false)
        assertEquals(GuideActivity::class.java.name, nextScreen().component!!.className)
        // The stored notification flag stays "0".
        assertEquals("0", pref(SplashActivity.PERMISSION_NOTIFY, "0"))
    }

    @Test
    fun updateToANewerVersion() {
        // 50,000 bytes cycling through every byte value, served by a loopback HTTP server on a
        // free port.
        val apk = ByteArray(50_000) { it.toByte() }
        val files = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        files.createContext("/gph/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        files.start()
        // The backend answers with version code 129, which the test treats as newer. The last
        // argument is the force-update flag, here 1.
        server.state.version = Version(129, "1.新功能", "http://127.0.0.1:${files.address.port}/gph/app.apk", 1)
        acceptedAndGranted()
        waitForDialog("发现新版本")
        assertEquals(listOf("发现新版本", "1.新功能", "取消", "立即更新"), dialogTexts())
        clickInDialog(R.id.reslib_tv_hint_right)
        // Confirming the update swaps the dialog for a progress dialog.
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(progress.isShowing)

        // Runs the service intent the app started synchronously on this thread.
        Robolectric.buildIntentService(DownloadService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
        // The progress dialog closes when the download ends.
        waitFor { !progress.isShowing }
        val install = shadowOf(app).nextStartedActivity
        files.stop(0)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent points through the file provider at the saved file. The saved bytes
        // must equal those served.
        assertEquals("content://com.quaritix.gphfix.fileprovider/external_files/apk/app.apk", install.dataString)
        assertArrayEquals(apk, File(app.getExternalFilesDir("apk"), "app.apk").readBytes())
    }

    @Test
    fun aFailedDownloadClosesItsProgressAndSaysSo() {
        // The backend gives no file at this path, so the download fails.
        server.state.version = Version(129, "1.新功能", "${server.baseUrl}/app.apk", 1)
        acceptedAndGranted()
        waitForDialog("发现新版本")
        clickInDialog(R.id.reslib_tv_hint_right)
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        Robolectric.buildIntentService(DownloadService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
        waitFor { !progress.isShowing }
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancellingTheUpdateExitsUnlessItIsOptional() {
        // Cancelling with flag 1 or null finishes the splash with no next screen. With 0 the
        // update is optional, so it goes on to the guide.
        for ((forceUpdate, opens) in listOf(1 to null, null to null, 0 to GuideActivity::class.java.name)) {
            server.state.version = Version(129, "1.新功能", "${server.baseUrl}/app.apk", forceUpdate)
            val splash = acceptedAndGranted()
            waitForDialog("发现新版本")
            clickInDialog(R.id.reslib_tv_hint_left)
            // One second of looper time lets any delayed handover run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(splash.isFinishing)
            // The message names the flag value of the case that failed.
            assertEquals("forceUpdate $forceUpdate", opens, shadowOf(app).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun guideOnTheFirstStartOnly() {
        acceptedAndGranted()
        val guide = Robolectric.buildActivity(GuideActivity::class.java, nextScreen()).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.viewpager)
        shadowOf(Looper.getMainLooper()).idle()
        // The guide has three pages.
        assertEquals(3, pager.adapter!!.count)
        swipeLeft(pager)
        // A swipe on the first page only turns the page and starts no screen.
        assertNull(shadowOf(app).nextStartedActivity)
        pager.currentItem = 2
        swipeLeft(pager)
        // Swiping past the last page opens login and closes the guide.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(guide.isFinishing)

        launchSplash()
        // Later starts skip the guide: login while signed out, the main screen once signed in.
        assertEquals(LoginActivity::class.java.name, nextScreen().component!!.className)
        signIn(server)
        launchSplash()
        assertEquals(MainActivity::class.java.name, nextScreen().component!!.className)
    }

    private fun swipeLeft(view: View) {
        val width = view.width.toFloat()
        // The touch starts at 90% of the width, moves to 50% at 100 ms and lifts at 10% at 200 ms,
        // all at y 100. That is a leftward drag over most of the pager's width.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width * 0.9f, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, width * 0.5f, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, width * 0.1f, 100f, 0))
        // Lets the pager settle and run any screen start its swipe caused.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
