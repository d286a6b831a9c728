package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbar2(
    private val backListener:()->Unit
):suspend (CoroutineScope, View) -> Unit {
    /**
     * Scope and view are ignored; backListener runs directly, with no suspension.
     */
    override suspend fun invoke(lifecycle: CoroutineScope, v: View) {
        backListener.invoke()
    }
}
