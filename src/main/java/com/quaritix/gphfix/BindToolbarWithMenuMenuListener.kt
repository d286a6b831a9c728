package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbarWithMenuMenuListener(private val menuListener: () -> Unit) {
    /**
     * Ignores scope and view and only runs the stored menu callback.
     */
    suspend operator fun invoke(scope: CoroutineScope, view: View?) {
        menuListener()
    }
}
