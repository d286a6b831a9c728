package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbar11(
    private val backListener:()->Unit
):suspend (CoroutineScope, View) -> Unit {
    /**
     * Back action runs synchronously in the caller's coroutine; arguments are unused.
     */
    override suspend fun invoke(lifecycle: CoroutineScope, v: View) {
        backListener.invoke()
    }
}
