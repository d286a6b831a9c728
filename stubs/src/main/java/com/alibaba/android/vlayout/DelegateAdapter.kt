// Stand-in for vlayout (com.alibaba.android.vlayout), which is served only for the old support library: one
// RecyclerView adapter showing its sub-adapters one after another, each laid out by its own LayoutHelper.
// With hasConsistItemType, sub-adapters reporting the same view type share view holders; otherwise a view type
// is kept apart per place in the list of sub-adapters.
package com.alibaba.android.vlayout

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class DelegateAdapter @JvmOverloads constructor(
    private val mLayoutManager: VirtualLayoutManager,
    private val mHasConsistItemType: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** A sub-adapter: a RecyclerView adapter that also says how its items are laid out. */
    abstract class Adapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
        abstract fun onCreateLayoutHelper(): LayoutHelper
    }

    private class Entry(val adapter: Adapter<*>, val helper: LayoutHelper, val observer: RecyclerView.AdapterDataObserver)

    private val mEntries = ArrayList<Entry>()
    /** Sub-adapter and its own view type behind each view type this adapter reports. */
    private val mTypeOwners = HashMap<Int, Pair<Adapter<*>, Int>>()
    /** (place, sub-adapter view type) to the view type reported, without hasConsistItemType. */
    private val mTypeKeys = HashMap<Pair<Int, Int>, Int>()

    fun addAdapter(adapter: Adapter<*>?) {
        attach(adapter)
        update()
    }

    /** Replaces the sub-adapters. */
    fun setAdapters(adapters: List<Adapter<*>>?) {
        detachAll()
        adapters?.forEach { attach(it) }
        update()
    }

    fun clear() {
        detachAll()
        update()
    }

    private fun attach(adapter: Adapter<*>?) {
        if (adapter == null) return
        // any change inside a sub-adapter moves the positions after it: the whole list is redrawn
        val observer = object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = update()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = update()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = update()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = update()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = update()
        }
        adapter.registerAdapterDataObserver(observer)
        mEntries.add(Entry(adapter, adapter.onCreateLayoutHelper(), observer))
    }

    private fun detachAll() {
        for (entry in mEntries) entry.adapter.unregisterAdapterDataObserver(entry.observer)
        mEntries.clear()
        mTypeOwners.clear()
    }

    private fun update() {
        var start = 0
        for (entry in mEntries) {
            entry.helper.range = start until start + entry.adapter.itemCount
            start += entry.adapter.itemCount
        }
        mLayoutManager.setLayoutHelpers(mEntries.map { it.helper })
        notifyDataSetChanged()
    }

    /** The place of the sub-adapter holding [position], and the position within it. */
    private fun find(position: Int): Pair<Int, Int> {
        var offset = position
        mEntries.forEachIndexed { index, entry ->
            if (offset < entry.adapter.itemCount) return index to offset
            offset -= entry.adapter.itemCount
        }
        throw IndexOutOfBoundsException("position $position of $itemCount")
    }

    override fun getItemCount(): Int = mEntries.sumOf { it.adapter.itemCount }

    override fun getItemViewType(position: Int): Int {
        val (index, offset) = find(position)
        val adapter = mEntries[index].adapter
        val subType = adapter.getItemViewType(offset)
        val type = if (mHasConsistItemType) subType
        else mTypeKeys.getOrPut(index to subType) { (1 shl 30) + mTypeKeys.size }
        mTypeOwners[type] = adapter to subType
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val (adapter, subType) = mTypeOwners.getValue(viewType)
        return adapter.onCreateViewHolder(parent, subType)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (index, offset) = find(position)
        (mEntries[index].adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(holder, offset)
    }
}
