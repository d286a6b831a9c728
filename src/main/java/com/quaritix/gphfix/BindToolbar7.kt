package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbar7(
    private val menuListener: () -> Unit
):suspend (CoroutineScope, View) -> Unit {
    /**
     * Ignores scope and clicked view; only forwards the call to menuListener.
     */
    override suspend fun invoke(lifecycle: CoroutineScope, v: View) {
        menuListener.invoke()
    }
}
