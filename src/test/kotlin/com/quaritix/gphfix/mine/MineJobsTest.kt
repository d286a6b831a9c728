/*
 * Runs MainActivity's mine tab and the ProfileActivity and SettingActivity screens it opens, under
 * Robolectric with native graphics so bitmaps really decode and compress. `openMine` builds
 * MainActivity into `mMain` and switches to the tab, and `follow` builds whichever activity the
 * app just started. pickRegion, pickFromAlbum and dialogWith drive the region picker, album picks
 * and dialogs by their visible text. Uploads go to a per-test temporary folder, so tests can check
 * the uploaded files on disk next to the user records the backend keeps. Actions and waits go
 * through `idle` and `click`, which idle the app for slow answers.
 */
package com.quaritix.gphfix.mine

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import backend.Region
import backend.BackendState.Companion.NEW_PHONE
import backend.BackendState.Companion.PHONE
import com.qiniu.android.storage.UploadManager
import com.quaritix.gphfix.R
import com.quaritix.gphfix.idleUntil
import com.quaritix.gphfix.login.LoginActivity
import com.quaritix.gphfix.login.WebActivity
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.gphfix.main.mine.profile.ProfileActivity
import com.quaritix.gphfix.main.mine.profile.fragment.PwdSettingFragment
import com.quaritix.gphfix.main.mine.setting.SettingActivity
import com.quaritix.gphfix.main.mine.setting.fragment.SettingFragment
import com.quaritix.gphfix.signIn
import com.quaritix.gphfix.startBackend
import com.quaritix.gphfix.textsOf
import com.quaritix.reslib.takephoto.CropActivity
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.tencent.imsdk.TIMManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The mine tab and the profile and settings screens it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Suppress("DEPRECATION")
class MineJobsTest {

    /**
     * A fresh folder per test: setUp points UploadManager at a subfolder, and pickFromAlbum writes
     * picture files into its root.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: BackendServer
    /**
     * Set by openMine; later pause().resume() calls on it make the mine tab reload its data.
     */
    private lateinit var mMain: ActivityController<MainActivity>
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Text of the latest toast, or null if none has been shown.
     */
    private val toast: String? get() = ShadowToast.getTextOfLatestToast()

    @Before
    fun setUp() {
        server = startBackend()
        TIMManager.getInstance().reset()
        // Static, and openMine waits for it to become non-empty, so it is cleared to make the wait
        // depend on a fresh load.
        MainActivity.userStatus = ""
        // Uploaded files are stored under this folder, where UploadManager.storeDir() later finds
        // them.
        System.setProperty(UploadManager.DIR_PROPERTY, tmp.newFolder("qiniu").path)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun seeMyProfileSummaryAndCallTheHotline() {
        signIn(server)
        val main = openMine()
        idle { main.text(R.id.tv_mine_name) == "张师傅" }
        assertEquals("已认证", main.text(R.id.tv_mine_verity_status))

        click(main.findViewById(R.id.tv_mine_yq))
        val invite = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, invite.component!!.className)
        // The invite page's link carries the installer count and a points value as query
        // parameters; the points keep two decimals.
        val url = invite.getStringExtra("com.quaritix.gph.main.mine.activity.WebActivity.agreement_url")!!
        assertTrue(url, url.endsWith("installerNum=3&installerIntegral=356.80"))

        click(main.findViewById(R.id.tv_mine_service))
        // The hotline dialog shows the number, and its call button starts a dial intent rather
        // than placing the call.
        click(dialogWith("0000-12345678-000").button("呼叫"))
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:0000-12345678-000", call.dataString)
    }

    @Test
    fun aUserWhoHasNotAppliedSeesTheApplyPathNotTheLogin() {
        signIn(server, NEW_PHONE)
        val main = openMine()
        assertEquals("未认证", main.text(R.id.tv_mine_verity_status))
        click(main.findViewById(R.id.iv_mine_setting))
        // The settings icon of a user who has not applied opens ProfileActivity, exactly one
        // start, and main stays open rather than going to login.
        assertEquals(ProfileActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(main.isFinishing)
    }

    @Test
    fun offlineOrWithTheBackendDownTheMineTabStaysAndSaysWhy() {
        signIn(server)
        val main = openMine()
        val network = app.getSystemService(ConnectivityManager::class.java)
        val online = network.activeNetworkInfo
        // With no active network, the reload on resume toasts the no-network text and leaves main
        // open.
        shadowOf(network).setActiveNetworkInfo(null)
        mMain.pause().resume()
        assertEquals(app.getString(R.string.str_no_network), toast)
        assertFalse(main.isFinishing)
        shadowOf(network).setActiveNetworkInfo(online)
        // With the network back but the server down, the reload ends in the no-response toast
        // instead.
        server.stop()
        mMain.pause().resume()
        idle { toast == app.getString(R.string.str_server_no_response) }
        assertFalse(main.isFinishing)
        // A new backend is started so tearDown stops a running server.
        server = startBackend()
    }

    @Test
    fun applyToBecomeAnInstaller() {
        signIn(server, NEW_PHONE)
        val main = openMine()
        click(main.findViewById(R.id.tv_mine_verity))
        val profile = follow<ProfileActivity>()
        click(profile.findViewById(R.id.tv_authorize_agree))
        fillApplication(profile)
        click(profile.findViewById(R.id.tv_profile_input_next))

        // the ID front through the camera frame, the back and the hand-held photo from the album
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // Granted up front so no permission prompt interrupts the picks.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        click(profile.findViewById(R.id.iv_upload_zhengmian))
        click(dialogWith("拍照").button("拍照"))
        // The first shot comes back cancelled with no data.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertFalse(WaitingLayerUtils.isShowing)   // a cancelled shot leaves no waiting layer
        click(profile.findViewById(R.id.iv_upload_zhengmian))
        click(dialogWith("拍照").button("拍照"))
        val shot = shadowOf(profile).nextStartedActivityForResult.intent
        // The second shot: its intent builds CropActivity, a JPEG is fed to the picture callback
        // as the camera's output, and the crop's result is handed back to the profile screen.
        val crop = Robolectric.buildActivity(CropActivity::class.java, shot).setup().get()
        crop.onPictureTaken(jpeg(), null)
        shadowOf(profile).receiveResult(shot, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        for (slot in listOf(R.id.iv_upload_fanmian, R.id.iv_upload_shouchi)) {
            click(profile.findViewById(slot))
            click(dialogWith("从相册选择").button("从相册选择"))
            pickFromAlbum(profile)
        }
        click(profile.findViewById(R.id.tv_upload_upload))
        // A successful upload replaces the form with the password step; its modify button
        // appearing marks that switch.
        idle { profile.findViewById<View>(R.id.tv_pwd_setting_modify) != null }
        assertEquals("上传成功", toast)

        type(profile, R.id.et_pwd_setting_pwd1 to "b123456", R.id.et_pwd_setting_pwd2 to "b123456")
        click(profile.findViewById(R.id.tv_pwd_setting_modify))
        idle { ShadowDialog.getShownDialogs().any { it.isShowing && "提交成功，请耐心等待审核" in textsOf(it.window!!.decorView) } }
        // After the success dialog, two more seconds pass on the main looper before the screen is
        // expected to have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(profile.isFinishing)
        server.state.user(NEW_PHONE)!!.run {
            // A submitted application has applyStatus 0; the decline test shows a user who has not
            // applied at 3.
            assertEquals(0, applyStatus)
            assertEquals(listOf("李师傅", "330106199202023456", "13900002222", "文三路8号", "5"),
                    listOf(masterName, idCard, contact, detailedAddress, workingYears.toString()))
            // Ticked districts and their codes are stored comma-joined, in the order ticked.
            assertEquals(listOf("浙江省", "330000", "杭州市", "330100", "西湖区,滨江区", "330106,330108"),
                    listOf(province, provinceAdcode, city, cityAdcode, area, areaAdcode))
            assertEquals(listOf("高空作业", "大工,", "灯箱安装,木工", "b123456"), listOf(workType, type, skill, password))
            val photos = listOf(idCardImg, idCardImgBack, idCardImgHand)
            // Three distinct names, one per photo, and each must exist as a file under storeDir.
            assertEquals(photos.toString(), 3, photos.toSet().size)
            photos.forEach { assertTrue(it, File(UploadManager.storeDir(), it).isFile) }
        }

        // back on the mine tab the status reads 审核中
        mMain.pause().resume()
        // The resume reloads the status, which reads 审核中 once the backend reports the application.
        idle { MainActivity.userStatus == "审核中" }
        assertEquals("审核中", main.text(R.id.tv_mine_verity_status))
        click(main.findViewById(R.id.tv_mine_verity))
        assertEquals("请耐心等待审核", toast)
    }

    @Test
    fun declineOrTheApplicationChecksEachFieldInTurn() {
        signIn(server, NEW_PHONE)
        val declined = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Declining the authorization finishes the screen.
        click(declined.findViewById(R.id.tv_authorize_agree_not))
        assertTrue(declined.isFinishing)

        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        click(profile.findViewById(R.id.tv_authorize_agree))
        // Clicks next and returns the latest toast; the checks stop at the first empty field, in
        // the order below.
        val next = { click(profile.findViewById(R.id.tv_profile_input_next)); toast }
        assertEquals("请输入姓名", next())
        type(profile, R.id.et_profile_input_name to "李师傅")
        assertEquals("请输入身份证号", next())
        type(profile, R.id.et_profile_input_number to "330106199202023456")
        assertEquals("请输入联系电话", next())
        type(profile, R.id.et_profile_input_phone to "13900002222")
        assertEquals("请选择地区", next())
        // Province and city chosen but no district ticked still counts as no region.
        pickRegion(profile, listOf("江苏省", "南京市"), listOf())   // no district ticked
        assertEquals("请选择地区", next())
        // The picker reopens where it was left, so only the city is clicked this time.
        pickRegion(profile, listOf("南京市"), listOf("玄武区"))
        assertEquals("请输入详细地址", next())
        type(profile, R.id.et_profile_input_address to "中山路1号")
        assertEquals("请输入从业年龄", next())
        type(profile, R.id.et_profile_input_age to "3")
        assertEquals("请选择作业类型！", next())
        click(profile.findViewById(R.id.rb_profile_input_normal))
        assertEquals("请选择工种！", next())
        click(profile.findViewById(R.id.rb_profile_work_type_xiao))
        // With every field set, next moves to the upload step, where submitting without all three
        // pictures is refused.
        next()
        click(profile.findViewById(R.id.tv_upload_upload))
        assertEquals("请选择所有图片后提交！", toast)

        // Opens the password step directly, without uploading.
        profile.getGPHFragmentManager()!!.openFragment(PwdSettingFragment())
        idle { profile.findViewById<View>(R.id.tv_pwd_setting_modify) != null }
        val modify = { click(profile.findViewById(R.id.tv_pwd_setting_modify)); toast }
        type(profile, R.id.et_pwd_setting_pwd1 to "b123456")
        // With only the first field filled, the empty second one is refused.
        assertEquals("密码不可为空！", modify())
        type(profile, R.id.et_pwd_setting_pwd2 to "b12345")
        assertEquals("确认密码输入不一致！", modify())
        // No refused step reached the backend, so the status stays at 3.
        assertEquals(3, server.state.user(NEW_PHONE)!!.applyStatus)
    }

    @Test
    fun editMyVerifiedProfile() {
        signIn(server)
        val main = openMine()
        click(main.findViewById(R.id.tv_mine_verity))
        val profile = follow<ProfileActivity>()
        idle { profile.text(R.id.et_profile_input_name) == "张师傅" }
        // The region field joins province, city and districts with spaces, the districts
        // comma-joined.
        assertEquals("浙江省 杭州市 西湖区,上城区", profile.text(R.id.et_profile_input_city))

        profile.onBackPressed()
        // Back asks to confirm; choosing to continue keeps the screen and what was typed.
        click(dialogWith("是否退出编辑？退出后已输入的数据将会被清除").button("继续编辑"))
        assertFalse(profile.isFinishing)

        type(profile, R.id.et_profile_input_phone to "13911112222", R.id.et_profile_input_address to "深南大道9号")
        pickRegion(profile, listOf("广东省", "深圳市"), listOf("南山区"))
        // Skill chips toggle: 标牌安装 was on and turns off, 木工 turns on, as the saved list shows.
        click(profile.skill("标牌安装"))
        click(profile.skill("木工"))
        click(profile.findViewById(R.id.tv_profile_input_next))
        // A valid edit is saved and the screen finishes itself.
        idle { profile.isFinishing }
        assertEquals("修改成功", toast)
        server.state.user(PHONE)!!.run {
            assertEquals(listOf("张师傅", "13911112222", "深南大道9号", "广东省", "深圳市", "南山区"),
                    listOf(masterName, contact, detailedAddress, province, city, area))
            assertEquals(listOf("大工", "普通作业,高空作业", "精品字安装,灯箱安装,木工"), listOf(type, workType, skill))
        }
    }

    @Test
    fun theEditFormChecksEachFieldInTurnAndBackLeavesAfterConfirming() {
        signIn(server)
        val edit = Intent(app, ProfileActivity::class.java).putExtra(ProfileActivity.TYPE_KEY, ProfileActivity.TYPE_EDIT)
        val left = Robolectric.buildActivity(ProfileActivity::class.java, edit).setup().get()
        left.onBackPressed()
        // Confirming the exit finishes the screen.
        click(dialogWith("是否退出编辑？退出后已输入的数据将会被清除").button("退出"))
        assertTrue(left.isFinishing)

        val profile = Robolectric.buildActivity(ProfileActivity::class.java, edit).setup().get()
        idle { profile.text(R.id.et_profile_input_name) == "张师傅" }
        val next = { click(profile.findViewById(R.id.tv_profile_input_next)); toast }
        // Each field is blanked, refused with its own message, then restored so the next check
        // reaches the following field.
        for ((field, message) in listOf(R.id.et_profile_input_phone to "请输入联系电话",
                R.id.et_profile_input_address to "请输入详细地址", R.id.et_profile_input_age to "请输入从业年龄")) {
            val old = profile.text(field)
            type(profile, field to "")
            assertEquals(message, next())
            type(profile, field to old)
        }
        // Clicking the ticked option unticks it, so these options act as toggles; the second click
        // ticks it again.
        click(profile.findViewById(R.id.rb_profile_work_type_da))
        assertEquals("请选择工种！", next())
        click(profile.findViewById(R.id.rb_profile_work_type_da))
        // Both work types start ticked, so two clicks leave none.
        click(profile.findViewById(R.id.rb_profile_input_normal))
        click(profile.findViewById(R.id.rb_profile_input_high))
        assertEquals("请选择作业类型！", next())
        click(profile.findViewById(R.id.rb_profile_input_high))
        // Cancelling the district list after picking a city leaves no region chosen.
        pickRegion(profile, listOf("浙江省", "宁波市"), null).cancel()
        assertEquals("请选择地区", next())
        pickRegion(profile, listOf("宁波市"), listOf())   // no district ticked
        assertEquals("请选择地区", next())
        // The stored area is unchanged, since no refused form reached the backend.
        assertEquals("西湖区,上城区", server.state.user(PHONE)!!.area)
    }

    @Test
    fun aLongDistrictListShowsEachRowsOwnTick() {
        // Twenty extra regions make the district list long enough for rows to be recycled while
        // scrolling.
        for (i in 1..20) server.state.regions += Region("新区$i", 330900 + i, 330200, 3)
        signIn(server)
        val edit = Intent(app, ProfileActivity::class.java).putExtra(ProfileActivity.TYPE_KEY, ProfileActivity.TYPE_EDIT)
        val areas = pickRegion(Robolectric.buildActivity(ProfileActivity::class.java, edit).setup().get(), listOf("浙江省", "宁波市"), null)
        click(areas.button("海曙区"))
        val list = areas.findViewById<RecyclerView>(R.id.rv_dialog_select)
        repeat(25) {   // row by row to the end: a row shows a tick only for the ticked district
            list.scrollBy(0, 50)
            // A recycled row must not keep the tick it showed for the district it held before.
            val ticked = (0 until list.childCount).map { list.getChildAt(it) as CheckBox }.filter { it.isChecked }
            assertTrue(ticked.all { it.text == "海曙区" })
        }
        // The last row shown is the last district added, so scrolling reached the end.
        assertEquals("新区20", (list.getChildAt(list.childCount - 1) as CheckBox).text.toString())
    }

    @Test
    fun viewMyAccountAndBindingStatus() {
        val settings = openSettings()
        // The phone keeps its first three and last two digits, masked between, and is also kept in
        // the static SettingFragment.USER_PHONE.
        assertEquals("手机号：138******01", settings.text(R.id.tv_setting_user_account))
        assertEquals("138******01", SettingFragment.USER_PHONE)
        assertEquals("oWX***************01", settings.text(R.id.tv_setting_account_wx_state))
        assertEquals("未绑定", settings.text(R.id.tv_setting_account_ali_state))
    }

    @Test
    fun changeMyAvatar() {
        val settings = openSettings()
        click(settings.findViewById(R.id.cl_setting_user_info))
        idle { settings.findViewById<TextView>(R.id.tv_user_edit_name)?.text == "张师傅" }

        // a permanent denial of the album permission leads to the app's settings
        click(settings.findViewById(R.id.rl_user_edit_icon))
        val ask = shadowOf(settings).lastRequestedPermission
        // Answers the album permission request with -1, which is PackageManager.PERMISSION_DENIED.
        settings.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(-1))
        idle { true }
        click(dialogWith("需要设置权限部分功能才能正常使用").button("去设置"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // With the permission granted, the avatar row goes straight to the album pick.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(settings.findViewById(R.id.rl_user_edit_icon))
        pickFromAlbum(settings)
        idle { toast == "头像修改成功" }
        val picImg = server.state.user(PHONE)!!.picImg
        assertTrue(picImg, File(UploadManager.storeDir(), picImg).isFile)
        // back on the mine tab, the new avatar shows
        settings.finish()
        mMain.pause().resume()
        val avatar = mMain.get().findViewById<ImageView>(R.id.civ_mine)
        // The uploaded file is the grey test JPEG; its colour is what the avatar's centre must
        // show once loaded.
        val gray = BitmapFactory.decodeFile(File(UploadManager.storeDir(), picImg).path).getPixel(0, 0)
        // The avatar loads asynchronously, so this waits until the drawable is a bitmap whose
        // centre pixel matches.
        idle { (avatar.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) == gray } ?: false }
    }

    @Test
    fun openTheSystemNotificationSettings() {
        // Notifications disabled, so the settings row reads as off.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val settings = openSettings()
        assertEquals("未开启", settings.text(R.id.tv_setting_notify_state))
        click(settings.findViewById(R.id.rl_setting_notify))
        click(dialogWith("是否去打开消息通知？").button("打开"))
        val intent = shadowOf(app).nextStartedActivity
        // The system's app-notification settings action, with the package passed in the
        // APP_PACKAGE extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.action)
        assertEquals(app.packageName, intent.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    @Test
    fun readAboutUsAndTheAgreement() {
        val settings = openSettings()
        click(settings.findViewById(R.id.rl_about_us))
        // About us is shown as a fragment; its agreement row appearing marks it loaded.
        idle { settings.findViewById<View>(R.id.rl_pact) != null }
        assertEquals("v1.0版本", settings.text(R.id.tv_banben))
        click(settings.findViewById(R.id.rl_pact))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://app.vendor.example/agreement/installPAct.html", intent.dataString)
    }

    @Test
    fun cancelMyAccount() {
        val settings = openSettings()
        click(settings.findViewById(R.id.rl_cancel_account))
        // Two confirmations are needed before the account is cancelled.
        click(dialogWith("是否确认注销账号？").button("注销"))
        click(dialogWith(app.getString(R.string.fix_cancel_account_content)).button("申请注销"))
        idle { settings.isFinishing }
        // showedToast finds the toast even if later toasts were shown after it.
        assertTrue(ShadowToast.showedToast("账号已注销"))
        // The backend has deleted the user.
        assertNull(server.state.user(PHONE))
        assertBackAtLogin()
    }

    @Test
    fun logOutFromMine() {
        signIn(server)
        val main = openMine()
        click(main.findViewById(R.id.tv_main_logout))
        idle { main.isFinishing }
        assertEquals("", SharedPreferencesUtils.getParam(app, "token", "x"))
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun logOutFromSettings() {
        val settings = openSettings()
        click(settings.findViewById(R.id.tv_setting_logout))
        idle { settings.isFinishing }
        assertBackAtLogin()
    }

    /** Signs in (done by the caller), starts MainActivity and opens its mine tab once the review status is known. */
    private fun openMine(): MainActivity {
        mMain = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The status becomes non-empty once MainActivity has loaded it, so the tab opened below
        // shows real data.
        idle { MainActivity.userStatus.isNotEmpty() }
        click(mMain.get().findViewById(R.id.rb_main_mine))
        return mMain.get()
    }

    private fun openSettings(): SettingActivity {
        // Signs in itself, unlike openMine, which needs the caller to sign in first.
        signIn(server)
        click(openMine().findViewById(R.id.iv_mine_setting))
        val settings = follow<SettingActivity>()
        idle { settings.findViewById<TextView>(R.id.tv_setting_user_name)?.text == "张师傅" }
        return settings
    }

    /** The settings screen has gone: back on the mine tab its reload (or an answer still due) finds no login and opens LoginActivity. */
    private fun assertBackAtLogin() {
        assertEquals("", SharedPreferencesUtils.getParam(app, "token", "x"))
        mMain.pause().resume()
        idle { mMain.get().isFinishing }
        // Drains every queued start into a list, since LoginActivity need not be the last one
        // queued.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(LoginActivity::class.java.name in started)
    }

    private fun fillApplication(profile: ProfileActivity) {
        type(profile, R.id.et_profile_input_name to "李师傅", R.id.et_profile_input_number to "330106199202023456",
                R.id.et_profile_input_phone to "13900002222", R.id.et_profile_input_address to "文三路8号",
                R.id.et_profile_input_age to "5")
        // The two districts end up stored in this order, as applyToBecomeAnInstaller checks.
        pickRegion(profile, listOf("浙江省", "杭州市"), listOf("西湖区", "滨江区"))
        click(profile.findViewById(R.id.rb_profile_input_high))
        click(profile.findViewById(R.id.rb_profile_work_type_da))
        click(profile.skill("灯箱安装"))
        click(profile.skill("木工"))
    }

    /** Opens the region picker, clicks [chain] in its list, then ticks [districts] and confirms; for null it leaves the district list open. */
    private fun pickRegion(activity: Activity, chain: List<String>, districts: List<String>?): Dialog {
        click(activity.findViewById(R.id.et_profile_input_city))
        // The selector is the last showing dialog; each level loads after the previous click, so
        // each name is waited for and then clicked by its position.
        val list = ShadowDialog.getShownDialogs().last { it.isShowing }.findViewById<ListView>(R.id.reslib_lv_selector)
        for (name in chain) {
            idle { list.adapter != null && (0 until list.adapter.count).any { list.adapter.getItem(it) == name } }
            val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(null, i, i.toLong())
        }
        // The district dialog is told apart by its confirm button.
        idle { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.tv_dialog_select_yes) != null } }
        val areas = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.tv_dialog_select_yes) != null }
        if (districts == null) return areas
        // Ticks each named district by its text, then confirms.
        districts.forEach { click(areas.button(it) as CheckBox) }
        click(areas.findViewById(R.id.tv_dialog_select_yes))
        return areas
    }

    /** Answers the album pick the screen has just asked for with a picture, then waits for it to be taken in. */
    private fun pickFromAlbum(activity: Activity) {
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // nanoTime gives each pick its own file, so a later pick never overwrites an earlier
        // picture.
        val file = File(tmp.root, "album${System.nanoTime()}.jpg").apply { writeBytes(jpeg()) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The waiting layer closing marks the picture as taken in.
        idle { !WaitingLayerUtils.isShowing }
    }

    private fun jpeg(): ByteArray {
        // A 600x800 grey picture compressed as JPEG at quality 90; native graphics mode makes the
        // bytes a real JPEG.
        val picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        return java.io.ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** Builds the activity the app has just started, with the intent it was started with. */
    private inline fun <reified T : Activity> follow(): T {
        val intent = shadowOf(app).nextStartedActivity
        // Fails if the app started a different activity than the one expected.
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get().also { idle { true } }
    }

    // the machine is shared: answers may take long
    private fun idle(done: () -> Boolean) = idleUntil(180_000, done)

    private fun click(view: View) {
        view.performClick()
        // Idling after each click lets the work it queued run before the next step.
        idle { true }
    }

    private fun type(activity: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Finds a skill chip by its exact text anywhere in the window.
     */
    private fun Activity.skill(name: String): View = textView(window.decorView, name)

    private fun dialogWith(text: String): Dialog =
        ShadowDialog.getShownDialogs().last { it.isShowing && text in textsOf(it.window!!.decorView) }

    private fun Dialog.button(text: String): View = textView(window!!.decorView, text)

    private fun textView(root: View, text: String): View {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches substrings ignoring case, so the filter keeps only the view
        // whose text is exactly equal.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first { (it as TextView).text.toString() == text }
    }
}
