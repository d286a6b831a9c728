// Stand-in for vlayout (com.alibaba.android.vlayout.layout), which is served only for the old support library:
// items in rows of spanCount, with margin, padding and gaps around them; with autoExpand the items of a short
// last row share its full width.
package com.alibaba.android.vlayout.layout

import android.graphics.Rect
import com.alibaba.android.vlayout.LayoutHelper

open class GridLayoutHelper(private val mSpanCount: Int) : LayoutHelper() {

    private val mMargin = Rect()
    private val mPadding = Rect()
    private var mVGap = 0
    private var mHGap = 0
    private var mAutoExpand = true

    fun setMargin(left: Int, top: Int, right: Int, bottom: Int) = mMargin.set(left, top, right, bottom)

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) = mPadding.set(left, top, right, bottom)

    fun setVGap(vGap: Int) {
        mVGap = vGap
    }

    fun setHGap(hGap: Int) {
        mHGap = hGap
    }

    fun setAutoExpand(isAutoExpand: Boolean) {
        mAutoExpand = isAutoExpand
    }

    /** With autoExpand a last row of any length 1..n must divide the width evenly. */
    override val spanUnits: Int
        get() = if (mAutoExpand) (1..mSpanCount).fold(1) { acc, k -> lcm(acc, k) } else mSpanCount

    override fun getSpanSize(index: Int, count: Int, spanCount: Int): Int {
        val rowStart = index / mSpanCount * mSpanCount
        val inRow = if (mAutoExpand) minOf(mSpanCount, count - rowStart) else mSpanCount
        return spanCount / inRow
    }

    override fun getItemOffsets(outRect: Rect, index: Int, count: Int) {
        val column = index % mSpanCount
        val lastColumn = column == mSpanCount - 1 || mAutoExpand && index == count - 1
        outRect.left = if (column == 0) mMargin.left + mPadding.left else mHGap / 2
        outRect.right = if (lastColumn) mMargin.right + mPadding.right else mHGap - mHGap / 2
        outRect.top = if (index < mSpanCount) mMargin.top + mPadding.top else mVGap
        outRect.bottom = if (index / mSpanCount == (count - 1) / mSpanCount) mMargin.bottom + mPadding.bottom else 0
    }
}

internal fun lcm(a: Int, b: Int): Int {
    var x = a
    var y = b
    while (y != 0) x = y.also { y = x % y }
    return a / x * b
}
