/*
 * Shows a non-cancelable hint dialog that closes itself and then runs a callback. Builder inflates
 * the hint layout, puts the given text in its status TextView and returns the dialog. show()
 * starts the timing through a Handler tied to the dialog, which gets two delayed messages in turn:
 * one dismisses the dialog and the next invokes the stored finish listener.
 */
package com.quaritix.gphfix.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quaritix.gphfix.R

class BlackHintDialog(context: Context, themeRes:Int = R.style.StatusDialog) : Dialog(context, themeRes) {
    /**
     * Holds a single listener that each addFinishListener call replaces; the empty default makes
     * the last step do nothing when none was set.
     */
    private var mListener: () -> Unit = {}
    private val mHandler: BHDHandler = BHDHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (null == window) return
        window!!.decorView.setPadding(0, 0, 0, 0)
        // The attributes set below keep the full width but change the height to wrap content, so
        // the later assignment decides the height.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp
    }

    fun addFinishListener(listener: () -> Unit) {
        this.mListener = listener
    }

    override fun show() {
        super.show()
        // Starts the auto-close sequence: with the 300 ms step that follows, the listener runs
        // about 1900 ms after show().
        mHandler.sendEmptyMessageDelayed(16, 1600)
    }

    // Message 16 dismisses the dialog, message 17 then notifies the finish listener.
    private class BHDHandler(var dialog:BlackHintDialog) : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                16 -> {
                    dialog.dismiss()
                    // Because dismissal comes first, the listener fires only after the dialog is
                    // gone.
                    sendEmptyMessageDelayed(17, 300)
                }
                17 -> dialog.mListener()
            }
        }

    }

    class Builder(context: Context) {
        private val mDialog: BlackHintDialog = BlackHintDialog(context, R.style.StatusDialog)
        private val mLayout: View

        init {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mLayout = inflater.inflate(R.layout.dialog_black_hint, null, false)
            mDialog.addContentView(mLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        fun addFinishListener(listener: () -> Unit): Builder {
            mDialog.addFinishListener { listener() }
            return this
        }

        fun create(text: String):  BlackHintDialog {
            val tv = mLayout.findViewById<TextView>(R.id.tv_fix_status)
            tv.text = text
            mDialog.setContentView(mLayout)
            // Back presses and outside touches do not close the dialog, so closing is left to the
            // timed messages.
            mDialog.setCancelable(false)
            mDialog.setCanceledOnTouchOutside(false)
            return mDialog
        }

        fun show(text: String) {
            create(text).show()
        }
    }

}
