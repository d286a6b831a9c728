/*
 * Adds a load animation to BaseQuickAdapter, playing alpha animators with a 300 ms duration and an
 * accelerating interpolator when a holder binds past the highest animated position. Overriding the
 * open methods disables the animation or changes which positions count as first loads.
 */
package com.quaritix.gphfix.adapter

import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.animation.AlphaAnimation
import com.quaritix.gphfix.animation.BaseAnimation

abstract class GPHQuickAdapter<T, K : BaseViewHolder>(
    layoutResId: Int,
    data: List<T> = ArrayList()
) : BaseQuickAdapter<T, K>(layoutResId, data) {
    private var mLastPosition = -1
    private var mDuration: Long = 300

    private var mInterpolator: Interpolator = AccelerateInterpolator()

    private var mLoadAnimation : BaseAnimation = AlphaAnimation()

    override fun onBindViewHolder(holder: K, position: Int) {
        // Here the animators start before the base bind, the reverse of the order in
        // GPHDelegateAdapter.
        if (isOpenAnimation() && isFirstLoadAnimation(position)) {
            for (animator in mLoadAnimation.getAnimators(holder.itemView)) {
                animator.duration = mDuration
                animator.interpolator = mInterpolator
                animator.start()
            }
            // Storing the position means scrolling back, for example from 5 to 3, never replays
            // the animation.
            mLastPosition = position
        }

        super.onBindViewHolder(holder, position)
    }

    open fun isOpenAnimation() = true

    open fun isFirstLoadAnimation(position: Int) = mLastPosition < position
}
