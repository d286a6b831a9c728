/*
 * Drives a tab strip and one list. setDataProvider asks for level 0, each accepted answer becomes
 * a level, and each tap records a pick and asks for the next level. mLevels holds one list per
 * fetched level and mSelected one pick per chosen level. Tapping a tab only moves mCurrent, while
 * picking in an earlier level drops every later level and pick. The provider may answer at once or
 * later, and mAwaiting makes stale answers harmless.
 */
package com.quaritix.reslib.widget.selector.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.quaritix.reslib.R

/**
 * 多级选择器（如 省 → 市 → 区）：每一级的数据向 DataProvider 要，选完 deep 级（或下一级为空）时
 * 把选中的各级项交给 SelectedListener
 */
class Selector(private val context: Context?, private val deep: Int) {

    val view: View = LayoutInflater.from(context).inflate(R.layout.reslib_selector, null)
    private val mTabs: LinearLayout = view.findViewById(R.id.reslib_ll_selector_tabs)
    private val mListView: ListView = view.findViewById(R.id.reslib_lv_selector)

    private var mDataProvider: DataProvider? = null
    private var mSelectedListener: SelectedListener? = null
    // 已取到的各级数据和各级选中项
    private val mLevels = ArrayList<List<ISelectAble>>()
    private val mSelected = ArrayList<ISelectAble>()
    // 正在显示的级、正在等数据的级
    private var mCurrent = 0
    /**
     * -1 while no request is pending, so late answers are dropped.
     */
    private var mAwaiting = -1

    private val mReceiver = object : DataProvider.DataReceiver {
        override fun send(data: List<ISelectAble>, deep: Int) {
            // 只收正在等的那一级，切换过的旧请求的回答丢掉
            if (deep != mAwaiting) return
            mAwaiting = -1
            // An empty list means the previous level was the last. The listener gets a copy, so
            // later picks do not change the list it holds.
            if (data.isEmpty()) {
                mSelectedListener?.onAddressSelected(ArrayList(mSelected))
                return
            }
            // Trims levels at or beyond deep, so the new list lands at index deep.
            while (mLevels.size > deep) mLevels.removeAt(mLevels.size - 1)
            mLevels.add(data)
            mCurrent = deep
            refresh()
        }
    }

    init {
        mListView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // position indexes the list of the level currently shown.
        mListView.setOnItemClickListener { _, _, position, _ -> select(mLevels[mCurrent][position]) }
    }

    fun setDataProvider(provider: DataProvider) {
        mDataProvider = provider
        // The provider may answer inside this call, and the views then refresh at once. An empty
        // first answer goes to the listener only if one is already set.
        request(0, 0)
    }

    fun setSelectedListener(listener: SelectedListener) {
        mSelectedListener = listener
    }

    private fun request(level: Int, preId: Int) {
        // Set before calling the provider, so an answer given synchronously passes the check in
        // mReceiver. A newer request makes any older pending answer stale.
        mAwaiting = level
        mDataProvider?.provideData(level, preId, mReceiver)
    }

    private fun select(item: ISelectAble) {
        // Example with deep 3 and levels 0 to 2 fetched: a pick at level 0 trims mSelected to 0
        // items and mLevels to 1 list, adds the pick, then requests level 1 with the pick's id.
        while (mSelected.size > mCurrent) mSelected.removeAt(mSelected.size - 1)
        while (mLevels.size > mCurrent + 1) mLevels.removeAt(mLevels.size - 1)
        mSelected.add(item)
        refresh()
        // A pick at level deep minus 1 completes the selection without another request.
        if (mCurrent + 1 < deep) {
            request(mCurrent + 1, item.id)
        } else {
            mSelectedListener?.onAddressSelected(ArrayList(mSelected))
        }
    }

    /**
     * Makes one tab per fetched level. Chosen levels show their pick's name, the rest show the
     * placeholder text, and the shown level is colored with the accent color.
     */
    private fun refresh() {
        mTabs.removeAllViews()
        val padding = BottomDialog.dip2px(view.context, 12f)
        for (level in mLevels.indices) {
            val tab = TextView(context)
            tab.text = if (level < mSelected.size) mSelected[level].name else "请选择"
            tab.setPadding(padding, padding, padding, padding)
            tab.setTextColor(ContextCompat.getColor(view.context,
                if (level == mCurrent) R.color.reslib_accent else R.color.reslib_text))
            tab.setOnClickListener {
                mCurrent = level
                refresh()
            }
            mTabs.addView(tab)
        }
        val items = mLevels[mCurrent]
        mListView.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_single_choice, items.map { it.name })
        // -1 when this level has no pick yet, leaving no row checked.
        val checked = if (mCurrent < mSelected.size) items.indexOf(mSelected[mCurrent]) else -1
        mListView.clearChoices()
        if (checked >= 0) mListView.setItemChecked(checked, true)
    }
}
