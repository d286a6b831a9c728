/*
 * Covers phone login by SMS code or password, password reset, and the IM and push binding that
 * follows a login. The login screens run under Robolectric against a local backend, and the tests
 * check both the toasts shown and the backend's state: tokens, sent SMS codes, users and
 * registration ids. `screen` holds the decor view of the activity being driven. Helpers type into
 * it, tap views and wait for the resulting toast, while `open` and `nextScreen` follow the starts
 * each step queues. Static state (the stored token, TIMManager, LoginVCodeFragment.PHONE) is reset
 * in setUp, and the token again in tearDown.
 */
package com.quaritix.gphfix.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import backend.BackendState.Companion.PASSWORD
import backend.BackendState.Companion.PHONE
import cn.jpush.android.api.JPushInterface
import com.quaritix.gphfix.R
import com.quaritix.gphfix.idleFor
import com.quaritix.gphfix.im.IMHelper
import com.quaritix.gphfix.login.fragment.LoginVCodeFragment
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.main.mine.setting.SettingActivity
import com.quaritix.gphfix.signIn
import com.quaritix.gphfix.splash.click
import com.quaritix.gphfix.splash.nextScreen
import com.quaritix.gphfix.splash.startAfterGuide
import com.quaritix.gphfix.splash.waitFor
import com.quaritix.gphfix.startBackend
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.sun.net.httpserver.HttpServer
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
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {

    /**
     * Read once per test instance; JUnit creates a new instance for every test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer
    /**
     * Decor view of whichever activity the test currently drives; each `open` reassigns it, and
     * all `type`, `tap`, `tick` and `text` calls look up ids in it.
     */
    private lateinit var screen: View

    @Before
    fun setUp() {
        // statics that outlive a test under Robolectric: the cached token, the shared phone, the IM host
        AccountHelper.setToken(app, "")
        TIMManager.getInstance().reset()
        LoginVCodeFragment.PHONE = ""
        server = startBackend()
    }

    @After
    fun tearDown() {
        server.stop()
        // Cleared again so a login made by this test cannot reach the next one.
        AccountHelper.setToken(app, "")
    }

    /**
     * Reads a stored preference as text, giving "" when the key is absent, so an empty result
     * means nothing stored.
     */
    private fun pref(key: String) = SharedPreferencesUtils.getParam(app, key, "").toString()

    /**
     * Builds the activity named by the intent's component, so any start the app queued can be
     * followed without knowing its class; Class.forName yields Class<*>, hence the unchecked cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): View =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().window.decorView

    private fun type(id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    private fun tap(id: Int) = click(screen.findViewById(id))

    private fun tick(id: Int) {
        // Sets the checked state directly rather than clicking the box.
        screen.findViewById<CheckBox>(id).isChecked = true
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** Taps [id] and waits for the toast it brings. */
    private fun toastAfter(id: Int): String {
        // Clearing first stops an identical toast from an earlier step from satisfying the wait.
        ShadowToast.reset()
        tap(id)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun assertOpensMain() = assertEquals(MainActivity::class.java.name, nextScreen().component!!.className)

    private fun logInWithPassword() {
        screen = open(startAfterGuide())
        // The login screen opens on the SMS-code form; this switches to the password form.
        tap(R.id.tv_login_vcode_login_pwd)
        type(R.id.et_login_pwd_phone, PHONE)
        type(R.id.et_login_pwd_pwd, PASSWORD)
        tick(R.id.cb_login_pwd_login_agreement)
        assertEquals("登录成功", toastAfter(R.id.tv_login_pwd_login))
    }

    @Test
    fun logInWithPhoneAndSmsCode() {
        screen = open(startAfterGuide())
        // The SMS-code form is the one shown first.
        assertEquals("验证码登录", text(R.id.tv_tool_bar_title))
        type(R.id.et_login_vcode_phone, PHONE)
        assertEquals("验证码已发送", toastAfter(R.id.tv_login_vcode_send))
        // Advancing the main looper one second makes the countdown started by the send visible; it
        // reads 59s at that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("59s", text(R.id.tv_login_vcode_send))
        // The code is taken from the backend's record of what it sent to PHONE.
        type(R.id.et_login_vcode_code, server.state.smsCodes.getValue(PHONE))
        tick(R.id.cb_login_vcode_login_agreement)
        tap(R.id.tv_login_vcode_login)
        assertOpensMain()
        // The saved token maps, in the backend's token table, to this user's id.
        assertEquals(server.state.user(PHONE)!!.id, server.state.tokens[pref("token")])
        // A successful login with the agreement ticked stores agreement as "1".
        assertEquals("1", pref("agreement"))
    }

    @Test
    fun logInWithPhoneAndPassword() {
        logInWithPassword()
        assertOpensMain()
        assertEquals(server.state.user(PHONE)!!.id, server.state.tokens[pref("token")])
    }

    @Test
    fun eachLoginCheckStopsBeforeTheBackendAndItsRefusalIsShown() {
        screen = open(startAfterGuide())
        // Checks run in a fixed order (phone, code, agreement), and each refusal is a local toast;
        // only the last attempt reaches the backend, which refuses the code.
        assertEquals("请输入正确的手机号！", toastAfter(R.id.tv_login_vcode_send))
        assertEquals("请输入正确的手机号！", toastAfter(R.id.tv_login_vcode_login))
        type(R.id.et_login_vcode_phone, PHONE)
        assertEquals("请输入验证码！", toastAfter(R.id.tv_login_vcode_login))
        type(R.id.et_login_vcode_code, "000000")
        assertEquals("请同意隐私协议！", toastAfter(R.id.tv_login_vcode_login))
        tick(R.id.cb_login_vcode_login_agreement)
        assertEquals("验证码错误", toastAfter(R.id.tv_login_vcode_login))

        tap(R.id.tv_login_vcode_login_pwd)
        // Switching to the password form carries over the phone typed in the SMS form.
        assertEquals(PHONE, text(R.id.et_login_pwd_phone))
        type(R.id.et_login_pwd_phone, "")
        assertEquals("请输入正确的手机号！", toastAfter(R.id.tv_login_pwd_login))
        type(R.id.et_login_pwd_phone, PHONE)
        assertEquals("请输入密码！", toastAfter(R.id.tv_login_pwd_login))
        type(R.id.et_login_pwd_pwd, "wrong")
        assertEquals("请同意隐私协议！", toastAfter(R.id.tv_login_pwd_login))
        // once accepted at a login, the box may stay empty
        SharedPreferencesUtils.setParam(app, "agreement", "1")
        // With the agreement stored, the wrong password reaches the backend, and no token is saved
        // on refusal.
        assertEquals("手机号或密码错误", toastAfter(R.id.tv_login_pwd_login))
        assertEquals("", pref("token"))
    }

    @Test
    fun resetThePasswordBySmsThenChangeItFromSettings() {
        screen = open(startAfterGuide())
        tap(R.id.tv_login_vcode_login_pwd)
        type(R.id.et_login_pwd_phone, PHONE)
        tap(R.id.tv_login_pwd_forget)
        // The forgotten-password screen opens with the phone already filled in from the password
        // form.
        assertEquals(PHONE, text(R.id.et_paw_forget_phone))
        resetPassword("b123456")
        assertOpensMain()
        assertEquals("b123456", server.state.user(PHONE)!!.password)

        // Built with the token saved by the reset's login; its edit-password row queues a screen
        // using the same reset form, followed here with `open`.
        screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get().window.decorView
        tap(R.id.rl_edit_pwd)
        screen = open(nextScreen())
        assertEquals("修改密码", text(R.id.tv_tool_bar_title))
        resetPassword("c123456")
        assertOpensMain()
        assertEquals("c123456", server.state.user(PHONE)!!.password)
    }

    /**
     * A confirm field differing by one character must be refused before the backend is asked; only
     * then does the matching pair succeed.
     */
    private fun resetPassword(password: String) {
        assertEquals("验证码已发送", toastAfter(R.id.tv_paw_forget_send))
        type(R.id.et_paw_forget_code, server.state.smsCodes.getValue(PHONE))
        type(R.id.et_paw_forget_pwd1, password)
        type(R.id.et_paw_forget_pwd2, password + "x")
        assertEquals("确认密码不一致！", toastAfter(R.id.tv_paw_forget_modify))
        type(R.id.et_paw_forget_pwd2, password)
        assertEquals("密码重置成功", toastAfter(R.id.tv_paw_forget_modify))
    }

    @Test
    fun afterLoginImAndPushAreBound() {
        logInWithPassword()
        // Opening MainActivity starts the binding: the JPush registration id goes to the backend
        // and the IM account is stored and logged in.
        open(nextScreen())
        val user = server.state.user(PHONE)!!
        waitFor { user.registrationID.isNotEmpty() && pref("imAccount").isNotEmpty() }
        assertEquals(JPushInterface.getRegistrationID(app), user.registrationID)
        // The IM account is `master_` followed by the backend user id.
        assertEquals("master_${user.id}", pref("imAccount"))
        assertEquals("master_${user.id}", TIMManager.getInstance().loginUser)
    }

    @Test
    fun anImAccountAnswerWithoutAnAccountOrNotJsonFailsAndIsAskedOnce() {
        // A token is stored first, so creating LoginActivity asks the backend for the IM account.
        signIn(server)
        // Two bad answers in turn: an HTML error page and JSON with no account in it.
        for (body in listOf("<html>502 Bad Gateway</html>", """{"code":0,"msg":"获取成功"}""")) {
            val asked = AtomicInteger()
            // Port 0 lets the system pick a free loopback port, read back from gateway.address.
            val gateway = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            gateway.createContext("/installtencentIM/onlineChatByMaster") { exchange ->
                asked.incrementAndGet()
                // Length 0 selects chunked transfer, so the body need not be sized in advance.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            gateway.start()
            // From here every request the app makes goes to this gateway.
            REQUEST_HOST = "http://127.0.0.1:${gateway.address.port}"
            Robolectric.buildActivity(LoginActivity::class.java).setup()
            // After a second of idling the endpoint must have been hit once only, so a failed
            // answer is not retried.
            idleFor(1000)
            gateway.stop(0)
            assertEquals(body, 1, asked.get())
        }
    }

    @Test
    fun anImSignatureRefusedAfreshEndsTheLoginAsAFailure() {
        // signIn returns the token, which the backend maps to the user id used in the IM account
        // name.
        val id = server.state.tokens.getValue(signIn(server))
        // Both the stale signature and the fresh one the backend issues are refused, so the retry
        // after refetching fails too.
        TIMManager.getInstance().rejectedSigs += listOf("old", "sig_master_$id")
        var result: String? = null
        // The callback's second argument is the message for the user, recorded so the test can
        // wait for it.
        IMHelper.login(app, "master_$id", "old") { _, msg -> result = msg }
        waitFor { result != null }
        assertEquals("获取登录信息失败！", result)
    }

    @Test
    fun forcedLogoutWhenSignedInElsewhere() {
        logInWithPassword()
        val main = Robolectric.buildActivity(MainActivity::class.java, nextScreen()).setup()
        waitFor { TIMManager.getInstance().loginUser.isNotEmpty() }
        // Drops the IM login as if the account signed in elsewhere; the app then clears the token,
        // toasts and queues MainActivity.
        TIMManager.getInstance().forceOffline()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", pref("token"))
        assertEquals("您的帐号已在其它设备登录", ShadowToast.getTextOfLatestToast())
        val reopen = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopen.component!!.className)
        // singleTask: the running MainActivity gets the intent, and its Mine tab's load then fails
        main.pause().newIntent(reopen).resume()
        // With the token gone, the Mine tab's reload sends the user to LoginActivity and finishes
        // main.
        assertEquals(LoginActivity::class.java.name, nextScreen().component!!.className)
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun aTokenTheBackendNoLongerKnowsLeadsBackToLogin() {
        signIn(server)
        // The device keeps its token but the backend forgets it, so starting the app leads to
        // LoginActivity rather than main.
        server.state.tokens.clear()
        screen = open(startAfterGuide())
        assertEquals(LoginActivity::class.java.name, nextScreen().component!!.className)
    }
}
