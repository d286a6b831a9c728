/*
 * One vlayout section that shows a fixed number of rows from a single layout. The DelegateAdapter
 * takes the layout helper and the count from here, and every row reports the same view type.
 * Binding does nothing unless a subclass overrides onBindViewHolder.
 */
package com.quaritix.gphfix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.chad.library.adapter.base.BaseViewHolder

/**
 * vlayout子适配器：count个同一布局的条目，由子类在onBindViewHolder中绑定数据
 */
open class BaseDelegateAdapter(
    private val mContext: Context?,
    private val mLayoutHelper: LayoutHelper,
    private val mLayoutId: Int,
    private val mCount: Int,
    private val mViewTypeItem: Int
) : DelegateAdapter.Adapter<BaseViewHolder>() {

    override fun onCreateLayoutHelper(): LayoutHelper = mLayoutHelper

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        BaseViewHolder(LayoutInflater.from(mContext ?: parent.context).inflate(mLayoutId, parent, false))

    /**
     * Every position returns the same type, whatever its index.
     */
    override fun getItemViewType(position: Int): Int = mViewTypeItem

    override fun getItemCount(): Int = mCount

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {}
}
