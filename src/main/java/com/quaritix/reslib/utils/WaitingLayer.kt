/*
 * Builds its content in code in onCreate: a vertical layout with a ProgressBar, plus a TextView
 * below it only for a non-empty msg. The caller supplies the theme, and msg is fixed at
 * construction.
 */
package com.quaritix.reslib.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * 加载中的提示框：转圈，有文字时显示在下面
 */
class WaitingLayer(context: Context, themeResId: Int, private val msg: String? = null) : Dialog(context, themeResId) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(ProgressBar(context))
        if (!msg.isNullOrEmpty()) {
            layout.addView(TextView(context).apply { text = msg })
        }
        setContentView(layout)
    }
}
