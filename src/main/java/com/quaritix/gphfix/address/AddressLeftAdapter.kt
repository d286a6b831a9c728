/*
 * Feeds a list with province names and remembers one row index as selected. getView paints that
 * row with the primary text color on white, and every other row with the title color on the page
 * background.
 */
package com.quaritix.gphfix.address

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.quaritix.gphfix.R
import com.quaritix.reslib.data.model.AddressLeftBean

/**
 * 左侧省份列表，选中的一行高亮
 */
class AddressLeftAdapter(private val mContext: Context, private val mData: List<AddressLeftBean.AddressLeftData>) : BaseAdapter() {

    /**
     * Starts at 0, so the first row is highlighted before any choice is made.
     */
    private var mSelected = 0

    /**
     * Only stores the index; rows show the new highlight the next time getView runs for them.
     */
    fun changeSelected(position: Int) {
        mSelected = position
    }

    override fun getCount(): Int = mData.size

    override fun getItem(position: Int): Any = mData[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled views are reused, and the item layout's root must be a TextView or the cast
        // throws.
        val view = (convertView ?: LayoutInflater.from(mContext).inflate(R.layout.item_address_left, parent, false)) as TextView
        view.text = mData[position].name
        val selected = position == mSelected
        view.setTextColor(ContextCompat.getColor(mContext, if (selected) R.color.colorPrimary else R.color.color_title))
        view.setBackgroundColor(ContextCompat.getColor(mContext, if (selected) R.color.white else R.color.color_bg_page))
        return view
    }
}
