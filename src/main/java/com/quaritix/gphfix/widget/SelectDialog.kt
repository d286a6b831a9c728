/*
 * Shows a bottom sheet of checkable area rows and reports back when the confirm text is tapped.
 * The nested Builder inflates the layout, sets it as content and adjusts the sheet. It then fills
 * the shared mAreaData list and stores the callback. The list and its row adapter are only wired
 * up in onCreate, on first show. Each checkbox toggle writes straight back into its mAreaData
 * item, so after confirming, the caller reads the selection from that list.
 */
package com.quaritix.gphfix.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.GPHDelegateAdapter
import com.quaritix.reslib.data.model.AddressLeftBean
import com.quaritix.reslib.widget.selector.view.BottomDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.jetbrains.anko.sdk27.coroutines.onClick

class SelectDialog(context: Context) : BottomSheetDialog(context) {

    /**
     * Public so the caller can read the checked state of each item after confirming.
     */
    var mAreaData:ArrayList<AddressLeftBean.AddressLeftData> = ArrayList()

    private var mDelegateAdapter: DelegateAdapter? = null

    /**
     * The default does nothing, so tapping confirm without a callback neither acts nor dismisses;
     * dismissing is left to the callback.
     */
    private var mCallback:(Dialog)->Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val virtualLayoutManager = VirtualLayoutManager(context)
        findViewById<RecyclerView>(R.id.rv_dialog_select)?.layoutManager = virtualLayoutManager
        window!!.apply {
            val params = attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The window is fixed at 580dp tall, while the Builder sets the sheet's peek height to
            // 680dp.
            params.height = BottomDialog.dip2px(
                this@SelectDialog.context,
                580f
            )
            attributes = params
            setGravity(Gravity.BOTTOM)
        }
        val recycledViewPool = RecyclerView.RecycledViewPool()
        findViewById<RecyclerView>(R.id.rv_dialog_select)?.setRecycledViewPool(recycledViewPool)
        // Keeps up to 10 spare row views of type 16, the same number passed as the last argument
        // to the row adapter below.
        recycledViewPool.setMaxRecycledViews(16, 10)
        mDelegateAdapter = DelegateAdapter(virtualLayoutManager)
        findViewById<RecyclerView>(R.id.rv_dialog_select)?.adapter = mDelegateAdapter
        findViewById<TextView>(R.id.tv_dialog_select_yes)?.onClick { mCallback(this@SelectDialog) }

        mDelegateAdapter?.apply {
            // The row count is read from mAreaData.size here, once, so data passed to addData
            // after the first show does not change how many rows appear.
            addAdapter(object :GPHDelegateAdapter(context,LinearLayoutHelper(),R.layout.item_select_dialog,mAreaData.size,16){
                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)
                    holder.itemView.findViewById<CheckBox>(R.id.cb_select_dialog_area).apply {
                        text = mAreaData[position].name
                        onCheckedChange { buttonView, isChecked ->
                            mAreaData[position].setChecked(isChecked)
                        }
                        // A recycled row shows its own item's tick, set after the listener above
                        // so the toggle is written back to this position.
                        isChecked = mAreaData[position].isChecked
                    }
                }
            })
        }
    }

    /**
     * The dialog is created when the Builder is, so every Builder call configures that one
     * instance.
     */
    class Builder(context: Context){
        private val mDialog: SelectDialog = SelectDialog(context)
        private val mLayout: View

        init {
            mLayout = LayoutInflater.from(context).inflate(R.layout.dialog_select,null)
            mDialog.setContentView(mLayout)
            // The sheet container is given a transparent background so only the inflated layout's
            // own background shows, and it is made hideable.
            val bottomSheet = mDialog.delegate
                .findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet?.run {
                setBackgroundColor(Color.TRANSPARENT)
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.isHideable = true
            }
            // BottomSheetBehavior.from throws if the view's layout params carry no
            // BottomSheetBehavior, so this relies on setContentView having placed mLayout inside
            // the sheet container.
            val behavior = BottomSheetBehavior.from(mLayout.parent as View)
            behavior.peekHeight = context.dip(680)
            (mLayout.parent as View).setBackgroundColor(Color.TRANSPARENT)

        }

        /**
         * Replaces the list contents instead of appending; an empty list gives a sheet with no
         * rows.
         */
        fun addData(data:List<AddressLeftBean.AddressLeftData>):Builder{
            mDialog.mAreaData.clear()
            mDialog.mAreaData.addAll(data)
            return this
        }

        fun addCallback(callback:(Dialog)->Unit): Builder {
            mDialog.mCallback = callback
            return this
        }

        fun create() = mDialog

    }
}
