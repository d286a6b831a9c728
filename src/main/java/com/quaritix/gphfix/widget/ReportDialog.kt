/*
 * A bottom-sheet dialog lists report reasons, lets the user tick exactly one, and on confirm hands
 * the chosen reason to a callback. The nested Builder creates the dialog, sets its content layout
 * and makes the sheet background transparent. It then takes the reason list through addData and
 * the receiver through addCallback. onCreate runs when the dialog is first shown: it sizes the
 * window and wires the RecyclerView to a DelegateAdapter, so the data must already be added by
 * then. Single selection works through the shared isChecked flags in mReasonData together with
 * mSelectReason.
 */
package com.quaritix.gphfix.widget

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.GPHDelegateAdapter
import com.quaritix.gphfix.model.ReportReasonModel
import com.quaritix.reslib.utils.ToastHelper
import com.quaritix.reslib.widget.selector.view.BottomDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk27.coroutines.onClick

class ReportDialog : BottomSheetDialog {

    constructor(context: Context) : super(context) {}

    //普通选项数据
    var mReasonData = java.util.ArrayList<ReportReasonModel.Data>()

    private var mDelegateAdapter: DelegateAdapter? = null
    /**
     * Reason last tapped; stays null until a box is clicked, and the confirm button refuses to
     * close while it is null.
     */
    var mSelectReason: ReportReasonModel.Data? = null

    /**
     * Defaults to a no-op, so confirming without addCallback only dismisses the dialog.
     */
    private var mCallback : (ReportReasonModel.Data)->Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutManager = VirtualLayoutManager(context)
        findViewById<RecyclerView>(R.id.rv_dialog_select)?.layoutManager = layoutManager
        val window = window
        var lp = window!!.attributes
        // Window fills the screen width, is fixed at 580 dp high and sits at the bottom.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = BottomDialog.dip2px(context, 580f)
        window.attributes = lp
        window.setGravity(Gravity.BOTTOM)
        val viewPool = RecyclerView.RecycledViewPool()
        findViewById<RecyclerView>(R.id.rv_dialog_select)?.setRecycledViewPool(viewPool)
        // The 16 here matches the last argument passed to GPHDelegateAdapter below, allowing up to
        // 10 recycled views of it.
        viewPool.setMaxRecycledViews(16, 10)

        mDelegateAdapter = DelegateAdapter(layoutManager)
        findViewById<RecyclerView>(R.id.rv_dialog_select)?.adapter = mDelegateAdapter
        findViewById<TextView>(R.id.tv_dialog_select_yes)?.onClick {
            if(mSelectReason == null){
                ToastHelper.makeToast(context,"请选择举报原因")
                return@onClick
            }
            // The dialog is dismissed before the callback runs, using the selection as it is at
            // that moment.
            dismiss()
            mSelectReason?.let { mCallback(it) }
        }

        // The item count is read from mReasonData.size once, here, so reasons added after the
        // dialog is created are not counted.
        mDelegateAdapter?.addAdapter(object : GPHDelegateAdapter(context, LinearLayoutHelper(), R.layout.item_select_dialog, mReasonData.size, 16) {
            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                val v = holder.itemView
                val reasonBox = v.findViewById<CheckBox>(R.id.cb_select_dialog_area)
                reasonBox.isChecked = mReasonData[position].isChecked
                reasonBox.text = mReasonData[position].name
                reasonBox.setOnClickListener {
                    // The order matters: every flag is cleared before this row is set, and the
                    // full refresh redraws the other boxes unchecked, so only one stays ticked.
                    mSelectReason = mReasonData[position]
                    unSelectAll()
                    mReasonData[position].isChecked = true
                    notifyDataSetChanged()
                }
            }
        })
    }



    /**
     * 取消所有选项选中
     */
    fun unSelectAll() {
        // Resets only the flags; mSelectReason keeps its value.
        for (item in mReasonData) {
            item.isChecked = false
        }
    }



    class Builder(context: Context) {
        private var mDialog: ReportDialog = ReportDialog(context)
        private var mLayout: View = LayoutInflater.from(context).inflate(R.layout.dialog_report, null)

        /**
         * 设置选项数据
         */
        fun addData(data : Array<ReportReasonModel.Data>): Builder {
            // Replaces any earlier list rather than appending to it.
            mDialog.mReasonData.clear()
            mDialog.mReasonData.addAll(data)
            return this
        }

        init {
            // The content is set first so that the sheet container and mLayout's parent exist for
            // the lookups below.
            mDialog.setContentView(mLayout)
            val bottomSheet = mDialog.delegate.findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet?.run {
                this.setBackgroundColor(Color.TRANSPARENT)
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.isHideable = true
            }
            val behavior = BottomSheetBehavior.from(mLayout.parent as View)
            // The peek height is 680 dp, which is taller than the 580 dp window height set in
            // onCreate.
            behavior.peekHeight = context.dip(680)
            (mLayout.parent as View).setBackgroundColor(Color.TRANSPARENT)
        }

        fun addCallback(callback : (ReportReasonModel.Data)->Unit):Builder{
            mDialog.mCallback = callback
            return this
        }

        fun create(): ReportDialog {
            // Returns the same dialog instance on every call.
            return mDialog
        }

    }
}
