/*
 * ORs the flag into the current system UI flags instead of replacing them, so other flags already
 * set on the decor view stay.
 */
package com.quaritix.reslib.utils

import android.os.Build
import android.view.View
import android.view.Window

object StatusBarColorUtils {

    /**
     * 亮色模式：状态栏文字和图标为深色（Android 6.0 起）
     */
    fun setStatusBarLightMode(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
