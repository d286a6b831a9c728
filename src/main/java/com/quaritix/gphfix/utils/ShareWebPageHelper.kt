/*
 * Creates a WeChat API instance and registers the app with it. It also installs a broadcast
 * receiver that registers the app again the first time WeChat's refresh broadcast arrives.
 */
package com.quaritix.gphfix.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object ShareWebPageHelper {

    fun registerWX(activity : Context) : IWXAPI{
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        val wxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true)

        //将应用的appId注册到微信
        wxapi.registerApp("YOUR_WX_APP_ID")

        //建议动态监听微信启动广播进行注册到微信
        activity.registerReceiver(object : BroadcastReceiver() {

            // The receiver unregisters itself after re-registering, so it handles only one
            // broadcast.
            override fun onReceive(context: Context, intent: Intent) { // 将该app注册到微信
                wxapi.registerApp("YOUR_WX_APP_ID")
                activity.unregisterReceiver(this)
            }
        }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
        return wxapi
    }
}
