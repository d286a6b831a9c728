/*
 * Shows short toasts and ignores a null context. showNoNetwork takes its text from the
 * str_no_network string resource.
 */
package com.quaritix.reslib.utils

import android.content.Context
import android.widget.Toast
import com.quaritix.reslib.R

object ToastHelper {

    fun makeToast(context: Context?, msg: String) {
        context ?: return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun showNoNetwork(context: Context?) {
        context ?: return
        makeToast(context, context.getString(R.string.str_no_network))
    }
}
