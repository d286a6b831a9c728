package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbar16(
    private val menuListener: () -> Unit
):suspend (CoroutineScope, View) -> Unit {
    /**
     * Both parameters are discarded; the menu callback decides all behaviour.
     */
    override suspend fun invoke(lifecycle: CoroutineScope, v: View) {
        menuListener.invoke()
    }
}
