/*
 * Shows a Selector's view at the bottom of the screen, full width and 320dp tall. The constructor
 * sets no content, so init has to run before show.
 */
package com.quaritix.reslib.widget.selector.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import com.quaritix.reslib.R

/**
 * 从底部弹出、放一个 Selector 的对话框
 */
class BottomDialog(context: Context?) : Dialog(context!!, R.style.ReslibBottomDialog) {

    fun init(context: Context?, selector: Selector) {
        setContentView(selector.view)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(context ?: getContext(), 320f))
    }

    companion object {
        /**
         * Rounds to the nearest pixel. Example: 12dp at density 2.625 gives 31.5, plus 0.5
         * truncates to 32.
         */
        fun dip2px(context: Context, dp: Float): Int {
            return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
        }
    }
}
