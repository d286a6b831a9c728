// Stand-in for Tencent TUIKit 4.x PopDialogAdapter (see com.tencent.qcloud.tim.uikit.TUIKit): one text row per action.
package com.tencent.qcloud.tim.uikit.component.action

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class PopDialogAdapter : BaseAdapter() {
    private var mActions: List<PopMenuAction> = ArrayList()

    fun setDataSource(actions: List<PopMenuAction>) {
        mActions = actions
        notifyDataSetChanged()
    }

    override fun getCount() = mActions.size

    override fun getItem(position: Int): PopMenuAction = mActions[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? TextView ?: TextView(parent.context).apply {
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad * 2, pad, pad * 2, pad)
        }
        view.text = getItem(position).actionName
        return view
    }
}
