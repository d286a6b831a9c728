/*
 * Tracks the fragments opened in one container in its own list, next to the FragmentManager back
 * stack. openFragment hides every tracked fragment, replaces the container, pushes a back-stack
 * entry and appends to the list. backFragment pops one entry and drops the last list item. The
 * list length matches the number of entries pushed here only while every change goes through these
 * methods.
 */
package com.quaritix.gphfix.base

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class GPHFragmentManager(private val mManager: FragmentManager, private var mContainerViewId: Int) {
    private val mFragments: MutableList<Fragment> = mutableListOf()

    private var mTransitionName: String? = null
    private var mView: View? = null

    fun setContainerViewId(containerViewId: Int) {
        mContainerViewId = containerViewId
    }

    fun openFragment(fragment: Fragment) {
        val ft = mManager.beginTransaction()
        hideFragment(ft)
        setSharedElement(ft)
        // replace reads the current mContainerViewId, so setContainerViewId affects later opens
        // only.
        ft.replace(mContainerViewId, fragment)
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        ft.addToBackStack(null)
        ft.show(fragment)
        mFragments.add(fragment)
        ft.commit()
    }

    fun replaceOpenFragment(fragment: Fragment) {
        backFragment()
        openFragment(fragment)
    }

    /**
     * Needs at least one tracked fragment; on an empty list removeAt(-1) throws. popBackStack is
     * asynchronous, so the list shrinks before the pop actually runs.
     */
    fun backFragment() {
        mManager.popBackStack()
        mFragments.removeAt(mFragments.size - 1)
    }

    fun clearFragment() {
        // The range is fixed at the starting count, e.g. 3 tracked fragments give 3 pops even
        // though the list shrinks each time.
        for (i in 0 until getCount()) {
            backFragment()
        }
    }

    fun getCount(): Int {
        return mFragments.size
    }

    val count: Int
        /**
         * JvmName renames this getter so it does not clash on the JVM with the getCount()
         * function.
         */
        @JvmName("count") get() = getCount()

    fun getFragments(): List<Fragment> {
        // Returns the backing list itself, so callers see later opens and backs.
        return mFragments
    }

    /**
     * Adds the stored view and transition name only when both are set, then clears them, so a pair
     * applies to one transaction at most.
     */
    private fun setSharedElement(ft: FragmentTransaction) {
        val v = mView;
        val transitionName = mTransitionName
        if (transitionName != null && v != null) {
            ft.addSharedElement(v, transitionName);
        }
        mTransitionName = null;
        mView = null;
    }

    private fun hideFragment(ft: FragmentTransaction) {
        for (index in mFragments.indices) {
            ft.hide(mFragments[index])
        }
    }
}
