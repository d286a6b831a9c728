// Stand-in for Tencent IM SDK 4.x com.tencent.imsdk.utils.IMFunc: brand checks from android.os.Build.
package com.tencent.imsdk.utils

import android.os.Build

object IMFunc {
    @JvmStatic
    fun isBrandXiaoMi(): Boolean = isBrand("xiaomi")

    @JvmStatic
    fun isBrandHuawei(): Boolean = isBrand("huawei")

    @JvmStatic
    fun isBrandVivo(): Boolean = isBrand("vivo")

    private fun isBrand(name: String) =
        name.equals(Build.BRAND, true) || name.equals(Build.MANUFACTURER, true)
}
