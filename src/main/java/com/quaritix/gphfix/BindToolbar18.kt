package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbar18(
    private val backListener:()->Unit
):suspend (CoroutineScope, View) -> Unit {
    /**
     * Only delegates to backListener; exceptions from it reach the caller unchanged.
     */
    override suspend fun invoke(lifecycle: CoroutineScope, v: View) {
        backListener.invoke()
    }
}
