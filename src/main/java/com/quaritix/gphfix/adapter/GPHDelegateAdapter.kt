/*
 * Extends BaseDelegateAdapter so that an item plays its load animators while being bound, but only
 * at a position beyond the highest one already animated. Subclasses can switch the animation off,
 * change its duration, or change the first-load test through the open methods.
 */
package com.quaritix.gphfix.adapter

import android.content.Context
import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import com.alibaba.android.vlayout.LayoutHelper
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.animation.AlphaAnimation
import com.quaritix.gphfix.animation.BaseAnimation

open class GPHDelegateAdapter(context: Context?, layoutHelper: LayoutHelper, layoutId: Int, count: Int, viewTypeItem: Int)
    : BaseDelegateAdapter(context, layoutHelper, layoutId, count, viewTypeItem) {
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private var mLastPosition = -1
    private var mDuration: Long = 300

    private var mInterpolator: Interpolator = AccelerateInterpolator()

    private var mLoadAnimation : BaseAnimation = AlphaAnimation()

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The base bind runs first, so the animators start only after the base adapter has bound
        // the item.
        super.onBindViewHolder(holder, position)

        if (isOpenAnimation() && isFirstLoadAnimation(position)) {
            for (animator in mLoadAnimation.getAnimators(holder.itemView)) {
                animator.duration = modifyAnimationDuration()
                animator.interpolator = mInterpolator
                animator.start()
            }
            // After position 5 animates, a rebind of 3 is skipped; after a jump from 2 to 9,
            // positions 3 to 8 never animate.
            mLastPosition = position
        }
    }

    open fun isOpenAnimation(): Boolean {
        return true
    }

    open fun modifyAnimationDuration(): Long {
        return mDuration
    }

    open fun isFirstLoadAnimation(position: Int): Boolean {
        return mLastPosition < position
    }
}
