package com.quaritix.gphfix

/**
 * No-op action for places needing a non-null () -> Unit.
 */
object BindToolbar5:()->Unit {
    override fun invoke() {

    }
}
