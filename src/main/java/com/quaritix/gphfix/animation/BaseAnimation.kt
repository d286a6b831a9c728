/*
 * Contract for animations: subclasses return the Animators to run on a view.
 */
package com.quaritix.gphfix.animation

import android.animation.Animator
import android.view.View

abstract class BaseAnimation {
    abstract fun getAnimators(view: View): Array<Animator>
}
