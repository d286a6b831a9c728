/*
 * Hosts the three bottom tabs in one container. All three fragments are added once in onCreate
 * with the non-current ones hidden, and the radio group then swaps visibility by index. Each
 * resume refreshes the unread count on the mine tab and requests the verification status. That
 * status is stored in the shared userStatus and written straight into the mine page when it is the
 * visible tab.
 */
package com.quaritix.gphfix.main

import android.os.Bundle
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.BaseApplication
import com.quaritix.gphfix.R
import com.quaritix.gphfix.im.IMConversationActivity
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.bill.BillFragment
import com.quaritix.gphfix.main.home.HomeFragment
import com.quaritix.gphfix.main.mine.MineFragment
import com.quaritix.gphfix.model.ApplyMsgModel
import com.quaritix.reslib.data.api.requestGetAPI
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil

/**
 * 主页：首页、订单、我的三个标签，切换时显示/隐藏对应Fragment
 */
class MainActivity : BaseActivity() {

    /**
     * Static and shared by every instance; it stays empty until the first status response arrives.
     */
    companion object {
        /** 认证状态："已认证"、"审核中"，其它为未认证 */
        var userStatus: String = ""
    }

    private val mMineFragment = MineFragment()
    /**
     * Array order is the tab index that showTab uses: 0 is home, 1 is bill and 2 is mine.
     */
    private val mFragments: Array<Fragment> = arrayOf(HomeFragment(), BillFragment.newInstance(), mMineFragment)
    private var mCurrent = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        IMConversationActivity.isAppOpen = true
        supportFragmentManager.beginTransaction().apply {
            mFragments.forEachIndexed { index, fragment ->
                add(R.id.fl_main_content, fragment)
                // Only the fragment at mCurrent, index 0, stays visible after this first commit.
                if (index != mCurrent) hide(fragment)
            }
        }.commit()
        // Maps the checked button to a tab index; any id other than bill or mine falls back to
        // home.
        findViewById<RadioGroup>(R.id.rg_main_tab).setOnCheckedChangeListener { _, checkedId ->
            showTab(when (checkedId) {
                R.id.rb_main_bill -> 1
                R.id.rb_main_mine -> 2
                else -> 0
            })
        }
    }

    private fun showTab(index: Int) {
        // Reselecting the visible tab returns early, so no empty hide/show transaction is
        // committed.
        if (index == mCurrent) return
        supportFragmentManager.beginTransaction().hide(mFragments[mCurrent]).show(mFragments[index]).commit()
        mCurrent = index
        // Opening the mine tab refreshes its unread badge from the application-wide count.
        if (index == 2) mMineFragment.updateUnRead(BaseApplication.UN_READ_COUNT)
    }

    override fun onResume() {
        super.onResume()
        mMineFragment.updateUnRead(BaseApplication.UN_READ_COUNT)
        requestUserStatusAPI()
    }

    /**
     * 认证状态[installmaster/applyMsg]：0审核中，1已认证
     */
    private fun requestUserStatusAPI() {
        // A null model, or any status besides 0 and 1, is stored as unverified.
        requestGetAPI<ApplyMsgModel>("/installmaster/applyMsg", { _, model ->
            userStatus = when (model?.status) {
                0 -> "审核中"
                1 -> "已认证"
                else -> "未认证"
            }
            // 我的页正显示时，onHiddenChanged 不会再走，这里直接更新认证状态
            if (mCurrent == 2) mMineFragment.view?.findViewById<TextView>(R.id.tv_mine_verity_status)?.text = userStatus
        }, "token" to AccountHelper.getToken(this))
    }

    override fun onDestroy() {
        // Resets the flag that onCreate set to true.
        IMConversationActivity.isAppOpen = false
        super.onDestroy()
    }
}
