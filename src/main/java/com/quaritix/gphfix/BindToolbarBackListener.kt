package com.quaritix.gphfix

import android.view.View
import kotlinx.coroutines.CoroutineScope

class BindToolbarBackListener(private val backListener: () -> Unit) {
    /**
     * Ignores scope and view and only runs the stored back callback.
     */
    suspend operator fun invoke(scope: CoroutineScope, view: View?) {
        backListener()
    }
}
