package com.quaritix.gphfix

class BindToolbar8(
    private val activity:BaseActivity
):()->Unit {
    /**
     * Closes the held activity; nothing else runs before or after.
     */
    override fun invoke() {
        activity.finish()
    }
}
