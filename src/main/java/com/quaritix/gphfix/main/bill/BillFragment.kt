/*
 * Shows bills in six tabs, each a FixBillListFragment with its own filter argument, held in a
 * ViewPager under a SlidingTabLayout. initData must run before bindData, because bindData reads
 * the lateinit title and page arrays that initData fills.
 */
package com.quaritix.gphfix.main.bill

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.FrgmPagerAdapter
import com.quaritix.gphfix.main.bill.fragment.FixBillListFragment
import com.flyco.tablayout.SlidingTabLayout

class BillFragment: BaseFragment() {
    companion object {
        private const val KEY_INDEX = "BillFragment.Key.index"

        fun newInstance(index: Int = 0): BillFragment {
            val billFragment = BillFragment()

            val bundle = Bundle()
            bundle.putInt(KEY_INDEX, index)
            billFragment.arguments = bundle

            return billFragment
        }
    }

    private var mIndex = 0
    private lateinit var mTabTitles: Array<String>
    private lateinit var mFragments: Array<Fragment>

    override fun bindLayoutRes(): Int {
        return R.layout.fragment_bill
    }

    override fun initData() {
        // Missing arguments fall back to the first tab, and newInstance(3) opens the fourth page.
        mIndex = arguments?.getInt(KEY_INDEX, 0) ?: 0

        mTabTitles = arrayOf("全部", "待确定", "服务中", "待验收", "已完成", "已关闭")
        // Pages pair with titles by position: the empty filter goes with the first title and "5"
        // with the last, so both arrays must keep the same length.
        mFragments = arrayOf(
            FixBillListFragment.newInstance(""),
            FixBillListFragment.newInstance("1"),
            FixBillListFragment.newInstance("2"),
            FixBillListFragment.newInstance("3"),
            FixBillListFragment.newInstance("4"),
            FixBillListFragment.newInstance("5")
        )
    }

    override fun bindData() {
        requireView().findViewById<ViewPager>(R.id.vp_bill).adapter =
            FrgmPagerAdapter(childFragmentManager, mTabTitles, mFragments)

        requireView().findViewById<ViewPager>(R.id.vp_bill).offscreenPageLimit = 0

        // The pager's adapter is set first so the tab layout has pages to build tabs from. The
        // starting tab is chosen after linking so the tabs and pager move together.
        requireView().findViewById<SlidingTabLayout>(R.id.stl_bill).setViewPager(requireView().findViewById(R.id.vp_bill))

        requireView().findViewById<ViewPager>(R.id.vp_bill).currentItem = mIndex
    }
}
