// Stand-in for vlayout (com.alibaba.android.vlayout), which is served only for the old support library: hands on
// to RecyclerView's GridLayoutManager, each item taking the spans and the space its sub-adapter's LayoutHelper
// gives it (a LinearLayoutHelper item the full width).
package com.alibaba.android.vlayout

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class VirtualLayoutManager(context: Context) : GridLayoutManager(context, 1) {

    private var mHelpers: List<LayoutHelper> = emptyList()

    private val mDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val helper = findHelper(position) ?: return
            helper.getItemOffsets(outRect, position - helper.range.first, helper.range.count())
        }
    }

    init {
        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val helper = findHelper(position) ?: return spanCount
                return helper.getSpanSize(position - helper.range.first, helper.range.count(), spanCount)
            }
        }
    }

    fun findHelper(position: Int): LayoutHelper? = mHelpers.firstOrNull { position in it.range }

    /** The helpers in list order, each with its range set. */
    fun setLayoutHelpers(helpers: List<LayoutHelper>?) {
        mHelpers = helpers ?: emptyList()
        spanCount = mHelpers.fold(1) { acc, helper -> com.alibaba.android.vlayout.layout.lcm(acc, helper.spanUnits) }
        spanSizeLookup.invalidateSpanIndexCache()
        requestLayout()
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        view.removeItemDecoration(mDecoration)
        view.addItemDecoration(mDecoration)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        super.onDetachedFromWindow(view, recycler)
        view.removeItemDecoration(mDecoration)
    }
}
