// Stand-in for Tencent TUIKit 4.x PopWindowUtil (see com.tencent.qcloud.tim.uikit.TUIKit).
package com.tencent.qcloud.tim.uikit.utils

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

object PopWindowUtil {
    /** Shows [content] at ([x], [y]) in [parent]'s window; a touch outside closes it. */
    @JvmStatic
    fun popupWindow(content: View, parent: View, x: Int, y: Int): PopupWindow {
        val window = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        window.isOutsideTouchable = true
        window.showAtLocation(parent, Gravity.TOP or Gravity.START, x, y)
        return window
    }
}
