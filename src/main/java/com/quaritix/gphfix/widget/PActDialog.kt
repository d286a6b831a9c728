/*
 * Shows an agreement prompt built on HintDialog. The Builder inflates the agreement layout and
 * lets callers attach yes and no handlers, and create makes the dialog non-cancelable, so the back
 * key and outside taps never close it. onCreate narrows the window with a horizontal margin.
 * onStart makes two text views open their agreement pages in whatever app views web links.
 */
package com.quaritix.gphfix.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quaritix.gphfix.R
import com.quaritix.reslib.widget.selector.view.BottomDialog
import com.quaritix.reslib.widget.HintDialog
import org.jetbrains.anko.sdk27.coroutines.onClick

class PActDialog constructor(context: Context) : HintDialog(context) {
    class Builder constructor(context: Context) {
        private var mDialog: PActDialog = PActDialog(context)
        private lateinit var mLayout: View

        init {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mLayout = inflater.inflate(R.layout.dialog_p_act, null, false)
            mDialog.addContentView(mLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        /**
         * The dialog is dismissed before the caller's listener runs. Calling this again replaces
         * the earlier handler, since a view keeps one click listener.
         */
        fun addYesClickListener(listener: View.OnClickListener): Builder {
            mLayout.findViewById<TextView>(R.id.tv_pact_yes).setOnClickListener {
                mDialog.dismiss()
                listener.onClick(it)
            }

            return this
        }

        fun addNoClickListener(listener: View.OnClickListener): Builder {
            mLayout.findViewById<TextView>(R.id.tv_pact_no).setOnClickListener {
                mDialog.dismiss()
                listener.onClick(it)
            }

            return this
        }

        /**
         * With both cancel paths off, the yes and no handlers are the shown ways to close the
         * dialog.
         */
        fun create(): PActDialog {
            mDialog.setContentView(mLayout)
            mDialog.setCancelable(false)
            mDialog.setCanceledOnTouchOutside(false)
            return mDialog
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let {
            val params = it.attributes
            // The margin is a fraction of the screen width: 16dp of it.
            params.horizontalMargin = BottomDialog.dip2px(context, 16.0F).toFloat() / context.resources.displayMetrics.widthPixels
            it.attributes = params
        }
    }

    /**
     * This runs on every show, after create has set the content, so findViewById can find the rule
     * links and their click handlers are attached again each time.
     */
    override fun onStart() {
        super.onStart()
        findViewById<TextView>(R.id.wv_pact_rule_pact).onClick {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://app.shop.example/agreement/installPAct.html")))
        }
        findViewById<TextView>(R.id.wv_pact_rule_rule).onClick {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://app.shop.example/agreement/installMerchantRule.html")))
        }
    }

}
