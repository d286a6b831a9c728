package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbar6(
    private val backListener:()->Unit
):suspend (CoroutineScope, View) -> Unit {
    /**
     * Ignores scope and clicked view; only forwards the call to backListener.
     */
    override suspend fun invoke(lifecycle: CoroutineScope, v: View) {
        backListener.invoke()
    }
}
