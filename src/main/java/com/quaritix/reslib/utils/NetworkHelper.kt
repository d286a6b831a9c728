/*
 * Reports whether the active network is connected. A null context, a missing ConnectivityManager
 * or no active network each give false.
 */
package com.quaritix.reslib.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {

    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
