// Stand-in for the Meizu push SDK's MzSystemUtils (see com.meizu.cloud.pushsdk.MzPushMessageReceiver): brand from android.os.Build.
package com.meizu.cloud.pushsdk.util

import android.content.Context
import android.os.Build

object MzSystemUtils {
    @JvmStatic
    fun isBrandMeizu(context: Context): Boolean =
        "meizu".equals(Build.BRAND, true) || "meizu".equals(Build.MANUFACTURER, true)
}
