package com.quaritix.gphfix

/**
 * Invoking does nothing; it holds no state, so one shared instance suffices.
 */
object BindToolbar14:()->Unit {
    override fun invoke() {

    }
}
