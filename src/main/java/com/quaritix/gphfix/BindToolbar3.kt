package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbar3(
    private val menuListener: () -> Unit
):suspend (CoroutineScope, View) -> Unit {
    /**
     * Scope and view are ignored; menuListener runs directly, without suspending.
     */
    override suspend fun invoke(lifecycle: CoroutineScope, v: View) {
        menuListener.invoke()
    }
}
