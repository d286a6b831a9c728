/*
 * Drives the wallet screens under Robolectric, from the mine tab or its settings, against a local
 * BackendServer whose signed-in master user the tests change directly. Helpers open settings, a
 * bind row or the wallet and wait for their first data, and hintButton answers a HintDialog. Tests
 * then fill fields, tap keypads with tapKeys and check both the views and the server's copy of the
 * master: bound accounts, balance password, withdrawable amount. Paged record lists are checked
 * page by page, and two tests send requests to an HTML-only server or report no network to show
 * loads still end.
 */
package com.quaritix.gphfix.wallet

import android.net.ConnectivityManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import backend.BackendState
import com.quaritix.gphfix.R
import com.quaritix.gphfix.idleUntil
import com.quaritix.gphfix.main.mine.setting.BalancePayPwSettingActivity
import com.quaritix.gphfix.main.mine.setting.SettingActivity
import com.quaritix.gphfix.main.mine.wallet.AccountBindActivity
import com.quaritix.gphfix.main.mine.wallet.SettingModifyBindActivity
import com.quaritix.gphfix.main.mine.wallet.SettlementRecordActivity
import com.quaritix.gphfix.main.mine.wallet.WalletActivity
import com.quaritix.gphfix.main.mine.wallet.WithdrawActivity
import com.quaritix.gphfix.main.mine.wallet.WithdrawRecordActivity
import com.quaritix.gphfix.signIn
import com.quaritix.gphfix.startBackend
import com.quaritix.gphfix.textsOf
import com.quaritix.gphfix.widget.PayDialog
import com.quaritix.gphfix.widget.WithdrawDialog
import com.quaritix.gphfix.wxapi.WXEntryActivity
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.widget.HintDialog
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

/** The wallet, reached from the mine tab or its settings, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {

    private lateinit var server: BackendServer
    /**
     * A getter, so each read looks the master up again in the current server state; tests set
     * fields on it to arrange the backend before the UI asks.
     */
    private val master get() = server.state.user(BackendState.PHONE)!!

    @Before
    fun setUp() {
        server = startBackend()
        // Sign-in needs the server, so it starts first.
        signIn(server)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Returns only after the account text has loaded, so later clicks act on a filled screen.
     */
    private fun openSettings(): SettingActivity {
        click(openMineTab().findViewById(R.id.iv_mine_setting))
        return follow<SettingActivity>().get().also { settings ->
            idleUntil { settings.findViewById<TextView>(R.id.tv_setting_user_account).text.isNotEmpty() }
        }
    }

    /** Settings → WeChat / Alipay row → SettingBindFragment once it knows whether the account is bound. */
    private fun openBindRow(row: Int): SettingActivity = openSettings().also {
        click(it.findViewById(row))
        // Half a second lets the bind fragment learn from the backend whether the account is
        // bound, so it shows the right bind or unbind row.
        frames(500)
    }

    /**
     * Returns the controller rather than the activity so tests can pause and resume the wallet to
     * make it reload.
     */
    private fun openWallet() = openMineTab().let { main ->
        click(main.findViewById(R.id.v_mine_wallet))
        follow<WalletActivity>().also { wallet ->
            idleUntil { wallet.get().findViewById<TextView>(R.id.tv_wallet_free).text.toString() == "1587.00" }
        }
    }

    /**
     * right picks the right-hand button, which the tests use as confirm; the left one is cancel.
     */
    private fun hintButton(dialog: HintDialog, right: Boolean = true) =
        click(dialog.findViewById<TextView>(if (right) R.id.reslib_tv_hint_right else R.id.reslib_tv_hint_left))

    @Test
    fun bindWeChatAsPayoutAccount() {
        // An empty openId marks WeChat as unbound, so the bind row is offered.
        master.openId = ""
        val settings = openBindRow(R.id.rl_setting_wx)
        click(settings.findViewById(R.id.rl_setting_bind_bind))
        val bind = follow<AccountBindActivity>()
        click(bind.get().findViewById(R.id.tv_balance_bind_commit_wechat))
        // Pausing and stopping the bind screen acts as the user leaving for the WeChat app.
        bind.pause().stop()

        // The WeChat app (a host not here) answers the SendAuth.Req; its SDK hands WXEntryActivity the SendAuth.Resp.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // The response carries an OK code, an auth code and a state string; WXEntryActivity turns
        // it into an openId stored in shared preferences and then finishes.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx_auth_code_1"; state = "com_quaritix_gphfix_wallet_fragment_withdraw" })
        idleUntil { entry.isFinishing }
        val openId = SharedPreferencesUtils.getParam(entry, "openId", "").toString()
        assertTrue(openId, openId.startsWith("oWX_"))

        // Coming back to the bind screen makes it send the stored openId to the backend, which
        // then finishes the screen with a toast.
        bind.restart().resume()
        idleUntil { master.openId == openId }
        idleUntil { bind.get().isFinishing }
        assertEquals("微信绑定成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bindAlipay() {
        val settings = openBindRow(R.id.rl_setting_ali)
        click(settings.findViewById(R.id.rl_setting_bind_bind))
        val bind = follow<AccountBindActivity>().get()
        bind.findViewById<EditText>(R.id.et_balance_bind_account).setText("zhang@example.com")
        click(bind.findViewById(R.id.tv_balance_bind_commit))
        // With only the account filled the commit is refused with a toast and nothing is sent.
        assertEquals("请输入账号及姓名", ShadowToast.getTextOfLatestToast())

        bind.findViewById<EditText>(R.id.et_balance_bind_name).setText("张三")
        click(bind.findViewById(R.id.tv_balance_bind_commit))
        // Both fields filled, the commit asks for confirmation before binding.
        hintButton(shown<HintDialog>()!!)
        idleUntil { bind.isFinishing }
        assertEquals("zhang@example.com" to "张三", master.alipayPayeeAccount to master.alipayPayeeRealName)
        assertEquals("支付宝绑定成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unbindWeChatAfterTheSmsCode() {
        val settings = openBindRow(R.id.rl_setting_wx)
        click(settings.findViewById(R.id.rl_setting_bind_unbind))
        hintButton(shown<HintDialog>()!!)
        val unbind = follow<SettingModifyBindActivity>().get()
        assertEquals("解绑微信", unbind.findViewById<TextView>(R.id.tv_tool_bar_title).text.toString())
        // The phone number is shown masked, keeping its first three and last two digits.
        assertEquals("138******01", unbind.findViewById<TextView>(R.id.tv_modify_bind_phone).text.toString())
        // Opening the screen requests an SMS code; the server's record of it is the only way the
        // test learns the code.
        idleUntil { server.state.smsCodes[BackendState.PHONE] != null }
        val code = server.state.smsCodes[BackendState.PHONE]!!

        val field = unbind.findViewById<EditText>(R.id.et_modify_bind_code)
        val button = unbind.findViewById<TextView>(R.id.tv_modify_bind_unbind)
        // Five characters of the code keep the unbind button disabled; the full code enables it.
        field.setText(code.take(5))
        assertFalse(button.isEnabled)
        field.setText(code)
        click(button)
        idleUntil { master.openId.isEmpty() }
        idleUntil { unbind.isFinishing }
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setTheBalancePasswordTwiceOnTheKeypad() {
        // A null password makes the settings row open the screen that sets a new one.
        master.balancePassword = null
        click(openSettings().findViewById(R.id.rl_setting_pay))
        val setting = follow<BalancePayPwSettingActivity>().get()
        val keypad = setting.findViewById<RecyclerView>(R.id.gl_pay_pw_setting_input)
        val title = setting.findViewById<TextView>(R.id.tv_pay_pw_setting_title)
        val first = title.text.toString()

        tapKeys(keypad, "246813")
        // After six digits the title changes to ask for the password again.
        assertTrue(title.text.toString() != first)
        tapKeys(keypad, "111111")
        assertEquals("密码不一致", ShadowToast.getTextOfLatestToast())
        // A mismatched second entry is refused with a toast and nothing reaches the server.
        assertNull(master.balancePassword)

        click(setting.findViewById(R.id.tv_pay_pw_reset))
        // Reset returns to the first prompt, so both entries start over.
        assertEquals(first, title.text.toString())
        tapKeys(keypad, "246813")
        tapKeys(keypad, "246813")
        idleUntil { master.balancePassword == "246813" }
        idleUntil { setting.isFinishing }
    }

    @Test
    fun viewTheWalletBalance() {
        val wallet = openWallet().get()
        val shown = listOf(R.id.tv_wallet_total, R.id.tv_wallet_free, R.id.tv_wallet_used, R.id.tv_wallet_wait)
            .map { wallet.findViewById<TextView>(it).text.toString() }
        // Total, withdrawable, used and waiting amounts as the backend reports them.
        assertEquals(listOf("2580.00", "1587.00", "693.00", "300.00"), shown)
    }

    @Test
    fun withdrawToWeChat() {
        val wallet = openWallet()
        click(wallet.get().findViewById(R.id.tv_wallet_withdraw))
        val withdraw = follow<WithdrawActivity>().get()
        assertEquals("1587.00", withdraw.findViewById<TextView>(R.id.tv_withdraw_balance).text.toString())

        withdraw.findViewById<EditText>(R.id.et_withdraw_input).setText("100")
        click(withdraw.findViewById(R.id.tv_withdraw_submit))
        idleUntil { shown<PayDialog>() != null }
        // Tapping the right balance password on the dialog keypad sends the withdrawal.
        tapKeys(shown<PayDialog>()!!.findViewById(R.id.gl_dialog_pay_input)!!, BackendState.BALANCE_PASSWORD)
        idleUntil { shown<WithdrawDialog>() != null }
        // 1587 − 100 = 1487 left to withdraw on the server.
        assertEquals(1487.0, master.withdrawableAmount, 0.001)
        shown<WithdrawDialog>()!!.dismiss()
        frames()
        assertTrue(withdraw.isFinishing)

        // Pause and resume make the wallet reload its figures.
        wallet.pause().resume()
        idleUntil { wallet.get().findViewById<TextView>(R.id.tv_wallet_free).text.toString() == "1487.00" }
        // Used goes from 693.00 to 793.00, up by the 100 withdrawn.
        assertEquals("793.00", wallet.get().findViewById<TextView>(R.id.tv_wallet_used).text.toString())
        click(wallet.get().findViewById(R.id.cl_wallet_record))
        val records = follow<WithdrawRecordActivity>().get().findViewById<RecyclerView>(R.id.rv_withdraw_record)
        idleUntil { records.adapter!!.itemCount > 0 }
        // The newest record is the withdrawal just made, shown as a negative amount.
        assertEquals("-100.00", rows(records).first().last())
    }

    @Test
    fun withdrawNeedsABalancePasswordFirst() {
        master.balancePassword = null
        val wallet = openWallet()
        click(wallet.get().findViewById(R.id.tv_wallet_withdraw))
        val withdraw = follow<WithdrawActivity>()
        // Without a balance password the withdraw screen asks the user to set one first.
        idleUntil { shown<HintDialog>() != null }
        assertTrue("使用余额功能需要设置支付密码" in textsOf(shown<HintDialog>()!!.window!!.decorView))
        hintButton(shown<HintDialog>()!!)
        follow<BalancePayPwSettingActivity>()

        master.balancePassword = BackendState.BALANCE_PASSWORD
        // The check runs again on each resume: with a password set no dialog appears.
        withdraw.pause().resume()
        frames(500)
        assertNull(shown<HintDialog>())
        master.balancePassword = null
        withdraw.pause().resume()
        idleUntil { shown<HintDialog>() != null }
        // The left button declines, and the withdraw screen closes.
        hintButton(shown<HintDialog>()!!, right = false)
        assertTrue(withdraw.get().isFinishing)
    }

    @Test
    fun withdrawChecksTheAmountAndTheAccount() {
        val wallet = openWallet()
        click(wallet.get().findViewById(R.id.tv_wallet_withdraw))
        val withdraw = follow<WithdrawActivity>().get()
        frames(500)
        val input = withdraw.findViewById<EditText>(R.id.et_withdraw_input)
        val submit = withdraw.findViewById<TextView>(R.id.tv_withdraw_submit)

        click(submit)
        assertEquals("请输入提现余额", ShadowToast.getTextOfLatestToast())
        input.setText(".")
        // Clearing toasts makes sure the next assertion sees a new toast, not the one from the
        // empty input.
        ShadowToast.reset()
        click(submit)
        assertEquals("请输入提现余额", ShadowToast.getTextOfLatestToast())
        input.setText("99999")
        // An amount above the balance is replaced by the whole withdrawable amount.
        assertEquals("1587.00", input.text.toString())

        input.setText("0.2")
        click(submit)
        // 0.2 is below the minimum of 0.30 the backend allows, so no password dialog opens.
        idleUntil { ShadowToast.getTextOfLatestToast() == "请输入至少 0.30 元提现金额！" }
        assertNull(shown<PayDialog>())

        click(withdraw.findViewById(R.id.rb_withdraw_alipay))
        click(submit)
        idleUntil { ShadowToast.getTextOfLatestToast() == "请先绑定支付宝账户" }
        // With Alipay unbound, submitting opens the bind screen with Alipay as the account type
        // extra.
        assertEquals("支付宝", follow<AccountBindActivity>().intent.getStringExtra("绑定的账号类型"))

        click(withdraw.findViewById(R.id.rb_withdraw_wechat))
        input.setText("50")
        click(submit)
        idleUntil { shown<PayDialog>() != null }
        // A wrong password is refused: the dialog stays open for another try and the balance is
        // unchanged.
        tapKeys(shown<PayDialog>()!!.findViewById(R.id.gl_dialog_pay_input)!!, "654321")
        idleUntil { ShadowToast.getTextOfLatestToast() == "支付密码错误" }
        assertTrue(shown<PayDialog>()!!.isShowing)
        assertEquals(1587.0, master.withdrawableAmount, 0.001)
    }

    @Test
    fun withdrawalRecordsPageByPage() {
        val wallet = openWallet()
        click(wallet.get().findViewById(R.id.cl_wallet_record))
        val records = follow<WithdrawRecordActivity>().get()
        val list = records.findViewById<RecyclerView>(R.id.rv_withdraw_record)
        val refresh = records.findViewById<SmartRefreshLayout>(R.id.srl_withdraw_record)
        // Twenty rows is the first page; the newest record is −21.00.
        idleUntil { list.adapter!!.itemCount == 20 }
        assertEquals("-21.00", rows(list).first().last())
        assertTrue(refresh.autoLoadMore())
        idleUntil { list.adapter!!.itemCount == 22 }
        // After the two remaining rows (20 + 2 = 22) there is nothing more, so load-more does not
        // start.
        assertFalse(refresh.autoLoadMore())
    }

    @Test
    fun incomeRecordsPageByPage() {
        val wallet = openWallet()
        click(wallet.get().findViewById(R.id.cl_wallet_wait_bill))
        val records = follow<SettlementRecordActivity>().get()
        val list = records.findViewById<RecyclerView>(R.id.rv_settlement_record)
        idleUntil { list.adapter!!.itemCount == 10 }
        // The first row shows order O9001 and its income.
        assertEquals(listOf("O9001", "+160.00"), rows(list).first().let { listOf(it.first(), it.last()) })
        assertTrue(records.findViewById<SmartRefreshLayout>(R.id.srl_settlement_record).autoLoadMore())
        // Ten rows on page one plus two on page two make twelve.
        idleUntil { list.adapter!!.itemCount == 12 }
    }

    @Test
    fun incomeRecordsAfterAFailedLoad() {
        click(openWallet().get().findViewById(R.id.cl_wallet_wait_bill))
        val records = follow<SettlementRecordActivity>().get()
        val list = records.findViewById<RecyclerView>(R.id.rv_settlement_record)
        val refresh = records.findViewById<SmartRefreshLayout>(R.id.srl_settlement_record)
        idleUntil { list.adapter!!.itemCount == 10 }
        // page 2 first answered with an HTML page (a Wi-Fi login page, say), then asked for again
        val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<html>Wi-Fi login</html>".toByteArray()) } }
            start()
        }
        // Page 2 is asked of a server that answers every path with HTML and status 200.
        REQUEST_HOST = "http://127.0.0.1:${proxy.address.port}"
        assertTrue(refresh.autoLoadMore())
        idleUntil { !refresh.isLoading }
        proxy.stop(0)
        REQUEST_HOST = server.baseUrl
        assertTrue(refresh.autoLoadMore())
        // Asked again from the real backend, page 2 comes in: 10 + 2 = 12, with the failed page
        // neither skipped nor added twice.
        idleUntil { !refresh.isLoading }
        assertEquals(12, list.adapter!!.itemCount)

        // With no active network the refresh ends as soon as it starts.
        shadowOf(records.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(refresh.autoRefresh())
        assertFalse(refresh.isRefreshing)
    }
}
