/*
 * Clears the translucent flag and turns on system bar background drawing, which statusBarColor
 * needs in order to take effect. The layout flags are ORed into the existing ones. Page content
 * then lays out under the status bar.
 */
package com.quaritix.reslib.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

object StatusBarUtil {

    /**
     * 沉浸式状态栏：状态栏透明，页面内容从屏幕顶端画起
     */
    fun setImgTransparent(activity: Activity) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
