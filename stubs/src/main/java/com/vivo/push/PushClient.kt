// Stand-in for the vivo push SDK 2.x (com.vivo.push): the push service is a host that is not rebuilt here.
// initialize marks the client ready; nothing here sends to the receiver (only a vivo device's service would).
package com.vivo.push

import android.content.Context

class PushClient private constructor(val context: Context) {
    var isInitialized = false
        private set

    fun initialize() {
        isInitialized = true
    }

    companion object {
        private var sInstance: PushClient? = null

        @JvmStatic
        fun getInstance(context: Context): PushClient =
            sInstance ?: PushClient(context.applicationContext).also { sInstance = it }
    }
}
