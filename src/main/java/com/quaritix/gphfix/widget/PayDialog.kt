/*
 * Shows a bottom-sheet dialog where the user enters a six-digit payment password on a keypad grid.
 * The Builder inflates the layout and sets it as content before showing. onCreate then binds the
 * six digit views and the keypad adapter. When the adapter reports a finished entry, the digits
 * are cleared and the listener receives true, the password and the dialog. show() reveals and
 * animates the keypad after a 300 ms delay.
 */
package com.quaritix.gphfix.widget

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quaritix.gphfix.R
import com.quaritix.gphfix.main.mine.setting.BalancePayPwSettingActivity
import com.quaritix.reslib.data.api.IResponseAPI
import com.quaritix.reslib.utils.ToastHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.uiThread

class PayDialog(context: Context) : BottomSheetDialog(context), IResponseAPI{
    /**
     * Keypad labels in grid order, three per row because the layout manager uses span 3. The
     * adapter decides what "-1" and "-2" do.
     */
    private val mInputData = arrayListOf("1", "2", "3","4", "5", "6","7", "8", "9","-1", "0", "-2")
    private lateinit var mInputViews: ArrayList<TextView>

    private var mInputIsDisplay = true

    private lateinit var mInputAdapter: BalancePayPwSettingActivity.PayInputAdapter

    /**
     * Starts as a no-op so input can finish safely even when no listener was added.
     */
    private var mListener: (Boolean, String, PayDialog) -> Unit = { _: Boolean, _: String, _: PayDialog -> }

    class Builder(context: Context) {
        private val mDialog: PayDialog = PayDialog(context)
        private val mLayout: View

        /**
         * The content view must be set before show(), because onCreate looks up its views with
         * findViewById.
         */
        init {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mLayout = inflater.inflate(R.layout.dialog_pay, null, false)
            mDialog.setContentView(mLayout)
        }

        fun addInputFinishListener(listener: (Boolean, String, PayDialog) -> Unit): Builder {
            mDialog.addInputFinishListener(listener)
            return this
        }

        fun create(): PayDialog {
            return mDialog
        }

        fun show() {
            create().show()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }

    private fun initData(){
        mInputViews = arrayListOf(
                findViewById(R.id.tv_dialog_pay_1),
                findViewById(R.id.tv_dialog_pay_2),
                findViewById(R.id.tv_dialog_pay_3),
                findViewById(R.id.tv_dialog_pay_4),
                findViewById(R.id.tv_dialog_pay_5),
                findViewById(R.id.tv_dialog_pay_6))

        findViewById<ImageView>(R.id.iv_dialog_pay_close).onClick {
            dismiss()
        }

        mInputAdapter = BalancePayPwSettingActivity.PayInputAdapter(context, mInputViews, mInputData)
        findViewById<RecyclerView>(R.id.gl_dialog_pay_input).adapter = mInputAdapter
        findViewById<RecyclerView>(R.id.gl_dialog_pay_input).layoutManager = GridLayoutManager(context, 3)

        // The finished password goes to requestPayPwdCheckAPI, and tapping the digit views reopens
        // the keypad.
        mInputAdapter.setOnFinishInput { requestPayPwdCheckAPI(it) }
        mInputAdapter.setOnViewsClick { startInput() }
    }

    fun startInput() {
        findViewById<RecyclerView>(R.id.gl_dialog_pay_input).visibility = View.VISIBLE
        val translate = AnimationUtils.loadAnimation(context, R.anim.anim_translate_input)
        findViewById<RecyclerView>(R.id.gl_dialog_pay_input).startAnimation(translate)
        mInputIsDisplay = true
    }

    /**
     * 校验密码
     */
    private fun requestPayPwdCheckAPI(pwd: String) {
        // The display and the adapter are cleared before the callback, so the dialog is ready for
        // a fresh entry if the listener keeps it open.
        for (view in mInputViews) {
            view.text = ""
        }
        mInputAdapter.reset()
        mListener(true, pwd, this)
    }

    /**
     * Replaces any earlier listener, so only the last one is called.
     */
    fun addInputFinishListener(listener: (Boolean,String,PayDialog) -> Unit) {
        this.mListener = listener
    }

    override fun show() {
        super.show()
        // The sleep runs off the UI thread, so the sheet appears before the keypad slides in on
        // the UI thread.
        doAsync {
            Thread.sleep(300)
            uiThread {
                startInput()
            }
        }
    }

    override fun obtainContext(): Context {
        return context
    }

    private fun showMsg(msg: String?) {
        // A null message is shown as the text "null".
        ToastHelper.makeToast(context, msg ?: "null")
    }
}
