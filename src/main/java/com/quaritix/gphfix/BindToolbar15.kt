package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbar15(
    private val backListener:()->Unit
):suspend (CoroutineScope, View) -> Unit {
    /**
     * Both parameters are discarded; the back callback decides all behaviour.
     */
    override suspend fun invoke(lifecycle: CoroutineScope, v: View) {
        backListener.invoke()
    }
}
