package com.quaritix.gphfix

class BindToolbar17(
    private val fragment: BaseFragment
):()->Unit {
    /**
     * A detached fragment has no activity, so this call then does nothing.
     */
    override fun invoke() {
        fragment.activity?.finish()
    }
}
