// Stand-in for UMeng's common SDK (com.umeng.commonsdk.UMConfigure). The served SDK cannot load on the JVM: its
// classes carry no valid stack map frames (they are only ever checked by Android's dex verifier), so the first call
// fails with VerifyError (tried com.umeng.umsdk:common 2.0.0 and 9.8.9). Its statistics service is a host that is
// not rebuilt here: init takes the settings, reading the manifest's UMENG_APPKEY / UMENG_CHANNEL for null ones.
package com.umeng.commonsdk

import android.content.Context
import android.content.pm.PackageManager

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1
    var appKey: String? = null
        private set
    var channel: String? = null
        private set
    var deviceType = 0
        private set

    @JvmStatic
    fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        this.appKey = appKey ?: metaData?.getString("UMENG_APPKEY")
        this.channel = channel ?: metaData?.getString("UMENG_CHANNEL")
        this.deviceType = deviceType
    }
}
