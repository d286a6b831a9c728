/*
 * Soft keyboard helpers. isSoftInputShow returns true only when the input method is active, the
 * window has a focused view and the decor view has a window token; it returns false before the
 * decor view exists. closeKeybord hides the keyboard using the given field's window token.
 */
package com.quaritix.gphfix.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtil {

    fun isSoftInputShow(activity: Activity): Boolean {
        val view = activity.window.peekDecorView() ?: return false
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return manager.isActive && activity.window.currentFocus != null && view.windowToken != null
    }

    fun closeKeybord(view: EditText, context: Context) {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
