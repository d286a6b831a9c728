/*
 * Serves a fixed array of fragments to a view pager, with the matching title array supplying each
 * page's label.
 */
package com.quaritix.gphfix.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FrgmPagerAdapter(fragmentManager: FragmentManager,
    private val title: Array<String>,
    private val fragments: Array<Fragment>) : FragmentPagerAdapter(fragmentManager) {
    /**
     * Titles are read by the fragment index, so a title array shorter than fragments throws here.
     */
    override fun getPageTitle(position: Int) = title[position]

    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size
}
