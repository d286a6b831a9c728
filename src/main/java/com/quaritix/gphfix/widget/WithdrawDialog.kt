/*
 * Builds a centred-content dialog for a withdraw layout, with a close icon and outside-tap
 * cancelling. The Builder inflates the layout, attaches it, and wires the close button. create()
 * then sets it as the content and turns on cancelling. onCreate, run on the first show, stretches
 * the window to full width and wraps its height.
 */
package com.quaritix.gphfix.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.quaritix.gphfix.R
import org.jetbrains.anko.sdk27.coroutines.onClick

class WithdrawDialog(context: Context,themeResId:Int = R.style.HintDialog):Dialog(context,themeResId) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a window there is nothing to size, so the dialog keeps its theme's default
        // layout.
        if (window == null) {
            return
        }
        // Clearing the decor padding lets the MATCH_PARENT width reach the screen edges instead of
        // stopping at the theme's inset.
        window!!.decorView.setPadding(0, 0, 0, 0)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        val lp = window!!.attributes
        // The height is set to WRAP_CONTENT after setLayout, so the window ends up full width but
        // only as tall as its content.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        window!!.attributes = lp
    }

    class Builder(context: Context){
        private val mDialog: WithdrawDialog = WithdrawDialog(context, R.style.HintDialog)
        private val mLayout:View

        init {
            val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mLayout = inflater.inflate(R.layout.dialog_withdraw, null, false)
            // The layout is attached here so the close button works even before create(); create()
            // then sets the same view as the whole content.
            mDialog.addContentView(
                mLayout, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            mLayout.findViewById<ImageView>(R.id.iv_withdraw_close).onClick { mDialog.dismiss() }
        }
        fun create(): WithdrawDialog {
            // setContentView replaces what addContentView added, so this view is always the
            // dialog's only content.
            mDialog.setContentView(mLayout)
            mDialog.setCancelable(true)
            mDialog.setCanceledOnTouchOutside(true)
            return mDialog
        }

        /**
         * Each call runs create() again before showing the same dialog instance.
         */
        fun show(){
            create().show()
        }
    }
}
