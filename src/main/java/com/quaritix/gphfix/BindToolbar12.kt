package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbar12(
    private val menuListener: () -> Unit
):suspend (CoroutineScope, View) -> Unit {
    /**
     * Menu action runs synchronously in the caller's coroutine; arguments are unused.
     */
    override suspend fun invoke(lifecycle: CoroutineScope, v: View) {
        menuListener.invoke()
    }
}
