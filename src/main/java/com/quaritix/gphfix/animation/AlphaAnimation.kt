/*
 * Fades a view in by animating its alpha from mFrom to fully opaque, e.g. 0.5 to 1.
 */
package com.quaritix.gphfix.animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

class AlphaAnimation(private var mFrom: Float = 0f) : BaseAnimation() {
    override fun getAnimators(view: View): Array<Animator> {
        return arrayOf(ObjectAnimator.ofFloat(view, "alpha", mFrom, 1f))
    }
}
