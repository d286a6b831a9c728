/*
 * The Builder inflates one layout and sets it as the dialog's content during construction, so
 * later calls change the live views. A button keeps the layout's default visibility until
 * addLeftButton or addRightButton shows it. The divider shows only while both buttons are visible.
 * create and show work on the same dialog instance.
 */
package com.quaritix.reslib.widget

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.quaritix.reslib.R

/**
 * 提示框：标题、内容、左右两个按钮
 */
open class HintDialog(context: Context, themeResId: Int = R.style.ReslibHintDialog) : Dialog(context, themeResId) {

    /**
     * color：右边按钮的文字颜色（已取出的颜色值，不是资源 id）
     */
    class Builder(context: Context, color: Int = ContextCompat.getColor(context, R.color.reslib_accent)) {
        private val mDialog = HintDialog(context)
        private val mLayout: View = LayoutInflater.from(context).inflate(R.layout.reslib_dialog_hint, null)

        init {
            // The color is set up front, so it applies whenever the right button is added.
            mLayout.findViewById<TextView>(R.id.reslib_tv_hint_right).setTextColor(color)
            mDialog.setContentView(mLayout)
        }

        fun addTitle(title: String): Builder {
            mLayout.findViewById<TextView>(R.id.reslib_tv_hint_title).apply {
                text = title
                // An empty title hides the view instead of leaving a blank row.
                visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
            }
            return this
        }

        fun addContent(content: String): Builder {
            mLayout.findViewById<TextView>(R.id.reslib_tv_hint_content).text = content
            return this
        }

        /**
         * With false, the back key no longer dismisses the dialog.
         */
        fun addCancelable(cancelable: Boolean): Builder {
            mDialog.setCancelable(cancelable)
            return this
        }

        fun addCanceledOnTouchOutside(cancel: Boolean): Builder {
            mDialog.setCanceledOnTouchOutside(cancel)
            return this
        }

        /**
         * The default listener does nothing, so the button only closes the dialog.
         */
        fun addLeftButton(text: String, listener: (HintDialog) -> Unit = {}): Builder {
            bindButton(R.id.reslib_tv_hint_left, text, listener)
            return this
        }

        fun addRightButton(text: String, listener: (HintDialog) -> Unit = {}): Builder {
            bindButton(R.id.reslib_tv_hint_right, text, listener)
            return this
        }

        // 点按钮先关掉对话框，再交给 listener
        private fun bindButton(id: Int, text: String, listener: (HintDialog) -> Unit) {
            mLayout.findViewById<TextView>(id).apply {
                this.text = text
                visibility = View.VISIBLE
                setOnClickListener {
                    mDialog.dismiss()
                    listener(mDialog)
                }
            }
            // Recomputed after each bind, so the divider is correct whichever button is added
            // first.
            val both = mLayout.findViewById<View>(R.id.reslib_tv_hint_left).visibility == View.VISIBLE &&
                    mLayout.findViewById<View>(R.id.reslib_tv_hint_right).visibility == View.VISIBLE
            mLayout.findViewById<View>(R.id.reslib_v_hint_divider).visibility = if (both) View.VISIBLE else View.GONE
        }

        /**
         * Returns the dialog without showing it. Repeated calls return the same instance.
         */
        fun create(): HintDialog {
            return mDialog
        }

        fun show() {
            mDialog.show()
        }
    }
}
