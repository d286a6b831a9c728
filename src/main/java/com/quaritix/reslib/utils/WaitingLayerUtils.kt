/*
 * Holds one shared WaitingLayer reference. Each waitingShow dismisses any layer still showing,
 * then builds a new one with the WaitingLayer style (optionally with a message), makes it
 * cancelable, shows it and installs a back-key listener. waitingDismiss dismisses the layer and
 * drops the reference.
 */
package com.quaritix.reslib.utils

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import com.quaritix.reslib.R

object WaitingLayerUtils {

    /**
     * 提示框
     */
    private var waitingLayer: WaitingLayer? = null

    /**
     * False when no layer is held.
     */
    val isShowing: Boolean
        get() = waitingLayer?.isShowing ?: false

    fun waitingShow(context: Context) {

        try {
            try {
                if (isShowing) {
                    waitingDismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } finally {
            // Because this runs in finally, the new layer is built whatever happened while
            // clearing the old one.
            waitingLayer = WaitingLayer(context, R.style.WaitingLayer)
            waitingLayer!!.setCancelable(true)
            waitingLayer!!.show()
            // Returning false leaves the key event unconsumed, so the dialog's default back
            // handling still runs after this dismiss.
            waitingLayer!!.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, keyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (waitingLayer!!.isShowing) {
                        waitingLayer!!.dismiss()
                    }
                }
                false
            })
        }

    }

    fun waitingShow(context: Context, msg: String) {
        try {
            try {
                if (isShowing) {
                    waitingDismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } finally {
            // Same as the overload above, with msg passed to the layer.
            waitingLayer = WaitingLayer(context, R.style.WaitingLayer, msg)
            waitingLayer!!.setCancelable(true)
            waitingLayer!!.show()
            waitingLayer!!.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, keyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (waitingLayer!!.isShowing) {
                        waitingLayer!!.dismiss()
                    }
                }
                false
            })
        }
    }

    /**
     * Dismisses the layer if it shows, then lets go of it (and of its screen). Exceptions from
     * dismiss are printed, not rethrown.
     */
    fun waitingDismiss() {
        try {
            if (waitingLayer != null && waitingLayer!!.isShowing) {
                waitingLayer!!.dismiss()
            }
            // Cleared even if the layer was not showing, so isShowing reads false until the next
            // waitingShow.
            waitingLayer = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
