/*
 * Sets up the app's third-party services at process start, but only once a stored activation value
 * is present. initData runs the setup steps in a fixed order: image loading, VM policy, crash
 * reporting, analytics, sharing keys, push, and finally the Tencent IM kit with brand-specific
 * offline push. The IM part registers two listeners: one turns each incoming message into a
 * notification, and the other handles forced logout and sums unread counts into the shared
 * UN_READ_COUNT text. On forced logout, stored credentials are cleared through the companion's
 * logoutHint and the main screen is opened in a new task.
 */
package com.quaritix.gphfix

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.StrictMode
import android.util.Log

import cn.jpush.android.api.JPushInterface
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.tencent.qzone.QZone
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments

import com.quaritix.gphfix.im.IMConversationActivity
import com.quaritix.gphfix.im.IMHelper
import com.quaritix.gphfix.im.PrivateConstants
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.reslib.utils.NotificationHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.ToastHelper
import com.meizu.cloud.pushsdk.PushManager
import com.meizu.cloud.pushsdk.util.MzSystemUtils
import com.mob.MobSDK
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMSdkConfig
import com.tencent.imsdk.utils.IMFunc
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IMEventListener
import com.tencent.qcloud.tim.uikit.config.CustomFaceConfig
import com.tencent.qcloud.tim.uikit.config.GeneralConfig
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs
import com.umeng.commonsdk.UMConfigure
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient

class BaseApplication : Application() {
    private val TAG = "BaseApplication"

    override fun onCreate() {
        super.onCreate()
        // An empty default means that without a "PAct" entry no SDK is set up during this launch;
        // initData is public, so it can also be run from outside onCreate.
        val activation:String = SharedPreferencesUtils.getParam(baseContext, "PAct", "").toString()
        if(activation.isNotEmpty()){
            initData()
        }
    }

    fun initData(){
        initImageLoader()
        fixPhoto()
        initBugly()
        initUM()
        initMobSDK()
        initJPush()
        // initTIM runs last and both initializes TUIKit and attaches the IM listeners, so the
        // listeners are added only after TUIKit.init has run.
        initTIM()
    }

    private fun initImageLoader(){
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this))
    }

    private fun fixPhoto(){
        val builder = StrictMode.VmPolicy.Builder()
        // The installed policy comes from a fresh builder, so it replaces any VM policy set
        // earlier in the process.
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
    }

    private fun initBugly(){
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
    }

    private fun initUM(){
        UMConfigure.init(this, null, null, UMConfigure.DEVICE_TYPE_PHONE, null)
    }

    private fun initMobSDK(){
        MobSDK.init(this, "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET")
        // Each share platform gets a key/value map passed to ShareSDK.setPlatformDevInfo under
        // that platform's NAME; Wechat and WechatMoments get separate maps with the same keys and
        // values.
        var map: HashMap<String, Any> = HashMap()
        map.put("AppId","YOUR_WECHAT_APP_ID")
        map.put("AppSecret","YOUR_WECHAT_APP_SECRET")
        map.put("Enable",true)
        ShareSDK.setPlatformDevInfo(Wechat.NAME, map)
        var maps: HashMap<String, Any> = HashMap()
        maps.put("AppId","YOUR_WECHAT_APP_ID")
        maps.put("AppSecret","YOUR_WECHAT_APP_SECRET")
        maps.put("Enable",true)
        ShareSDK.setPlatformDevInfo(WechatMoments.NAME, maps)
        var QQmaps: HashMap<String, Any> = HashMap()
        QQmaps.put("AppId","YOUR_QQ_APP_ID")
        QQmaps.put("AppKey","YOUR_QQ_APP_KEY")
        QQmaps.put("ShareByAppClient",true)
        QQmaps.put("Enable",true)
        ShareSDK.setPlatformDevInfo(QQ.NAME, QQmaps)
        var QZmaps: HashMap<String, Any> = HashMap()
        QQmaps.put("AppId","YOUR_QQ_APP_ID")
        QQmaps.put("AppKey","YOUR_QQ_APP_KEY")
        QZmaps.put("ShareByAppClient",true)
        QZmaps.put("Enable",true)
        ShareSDK.setPlatformDevInfo(QZone.NAME, QQmaps)
    }

    private fun initJPush(){
        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)
    }

    private fun initTIM(){
        val configs :TUIKitConfigs = TUIKit.getConfigs()
        // 腾讯云 IM SDKAppID
        configs.sdkConfig = TIMSdkConfig(0)
        configs.customFaceConfig = CustomFaceConfig()
        configs.generalConfig = GeneralConfig()
        TUIKit.init(this, 0, configs)
        // The brand checks are tried in order and only the first match runs; Huawei devices
        // register nothing here, and a brand matching none of the four gets no offline push
        // registration.
        if (IMFunc.isBrandXiaoMi()) {
            // 小米离线推送
            MiPushClient.registerPush(this, PrivateConstants.XM_PUSH_APPID, PrivateConstants.XM_PUSH_APPKEY)
        } else if (IMFunc.isBrandHuawei()) {
            // 华为设备不做处理
        } else if (MzSystemUtils.isBrandMeizu(this)) {
            // 魅族离线推送
            PushManager.register(this, PrivateConstants.MZ_PUSH_APPID, PrivateConstants.MZ_PUSH_APPKEY)
        } else if (IMFunc.isBrandVivo()) {
            // vivo离线推送
            val client: PushClient = PushClient.getInstance(applicationContext)
            client.initialize()
        }
        // The TUIKit event listener is attached before the raw message listener below is added.
        setUserConfig()
        //消息监听接口
        TIMManager.getInstance().addMessageListener(object :TIMMessageListener{
            // 消息回调
            override fun onNewMessages(msgs: MutableList<TIMMessage>): Boolean {
                // One notification is posted per message, always with the same fixed title, text
                // and IMConversationActivity target, so a batch of three messages makes three
                // calls.
                for (msg in msgs){
                    NotificationHelper.sendMessagingStyleNotification(
                        this@BaseApplication,
                        "新消息",
                        "你有一条新的聊天消息，请注意查收！",
                        IMConversationActivity::class.java
                    )

                }
                return false
            }

        })
    }
    
    private fun setUserConfig(){
        TUIKit.addIMEventListener(object : IMEventListener(){
            override fun onForceOffline() {
                logoutAccount()
            }

            override fun onRefreshConversation(conversations: MutableList<TIMConversation>?) {
                // A null list returns early and leaves the previous UN_READ_COUNT unchanged.
                if (conversations == null) {
                    return
                }
                // Worked cases: conversations with 3 and 5 unread give "8", 60 and 40 sum to 100
                // which becomes "99+", and a total of zero gives the empty string.
                var unReadCount: Long = 0
                for (conversation in conversations) {
                    unReadCount += conversation.unreadMessageNum
                }
                if (unReadCount > 0) {
                    UN_READ_COUNT = if (unReadCount < 100) unReadCount.toString() else "99+"
                } else {
                    UN_READ_COUNT = ""
                }
            }
        })
    }

    private fun logoutAccount(){
        // Credentials are cleared before navigating, and FLAG_ACTIVITY_NEW_TASK is required
        // because the activity is started from the Application context rather than from an
        // Activity.
        logoutHint(this)
        //主页
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
        )
    }

    companion object{
        /**
         * Process-wide badge text: digits for a count from 1 to 99, "99+" at 100 or more,
         * otherwise empty; within this class only onRefreshConversation writes it.
         */
        var UN_READ_COUNT: String = ""

        fun logoutHint(context: Context){
            // The token, IM account and IM signature are each overwritten with an empty string
            // rather than removed.
            AccountHelper.setToken(context, "")
            SharedPreferencesUtils.setParam(context, "imAccount", "")
            SharedPreferencesUtils.setParam(context, "imSig", "")
            // The callback only logs the message it receives; the toast call follows right after
            // and does not depend on the logout's outcome.
            IMHelper.logout(context) { _, msg ->
                Log.e("TIM", "IM $msg")
            }
            ToastHelper.makeToast(context, "您的帐号已在其它设备登录")
        }
    }
}
