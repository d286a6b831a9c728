/*
 * Clips the normal ImageView drawing to a circle at the view's center, with radius half the
 * shorter side. For a 200x100 view that is radius 50 at (100, 50). save and restore keep the clip
 * from affecting later drawing on the canvas.
 */
package com.quaritix.reslib.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView

/**
 * 圆形图片（头像）：只画出内切圆里的部分
 */
class CustomImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {

    private val mPath = Path()

    override fun onDraw(canvas: Canvas) {
        mPath.reset()
        mPath.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(mPath)
        super.onDraw(canvas)
        canvas.restore()
    }
}
