// Stand-in for Tencent TUIKit 4.x TitleBarLayout (see com.tencent.qcloud.tim.uikit.TUIKit): a plain bar built in code.
package com.tencent.qcloud.tim.uikit.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class TitleBarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val leftTitle = TextView(context)
    val middleTitle = TextView(context)
    val rightTitle = TextView(context)
    val rightIcon = ImageView(context)
    private val mRightGroup = LinearLayout(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        leftTitle.text = "返回"
        middleTitle.gravity = Gravity.CENTER
        middleTitle.textSize = 17f
        rightTitle.visibility = View.GONE
        mRightGroup.addView(rightTitle)
        mRightGroup.addView(rightIcon, LayoutParams(pad * 2, pad * 2))
        addView(leftTitle)
        addView(middleTitle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(mRightGroup)
    }

    fun setOnLeftClickListener(listener: View.OnClickListener?) {
        leftTitle.setOnClickListener(listener)
    }

    fun setOnRightClickListener(listener: View.OnClickListener?) {
        mRightGroup.setOnClickListener(listener)
    }
}
