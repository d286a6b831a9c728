// Stand-in for vlayout (com.alibaba.android.vlayout), which is served only for the old support library: how one
// sub-adapter's items are laid out by VirtualLayoutManager.
package com.alibaba.android.vlayout

import android.graphics.Rect

abstract class LayoutHelper {

    /** The positions (in the whole list) this helper lays out, set by VirtualLayoutManager. */
    internal var range: IntRange = IntRange.EMPTY

    /** The manager's span count must be a multiple of this. */
    internal open val spanUnits: Int get() = 1

    /** Spans (of [spanCount]) taken by item [index] of [count]. */
    internal open fun getSpanSize(index: Int, count: Int, spanCount: Int): Int = spanCount

    /** Space around item [index] of [count]. */
    internal open fun getItemOffsets(outRect: Rect, index: Int, count: Int) {}
}
