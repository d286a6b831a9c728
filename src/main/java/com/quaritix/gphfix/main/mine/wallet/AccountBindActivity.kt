/*
 * Opens an AccountBindFragment in the fl_content container, using the bind type from the intent or
 * the WeChat type when the intent carries none. The GPHFragmentManager is made in bindData, after
 * setContentView, and back presses go through it: fragments are popped while more than one is
 * open, then the activity finishes.
 */
package com.quaritix.gphfix.main.mine.wallet

import android.os.Bundle

import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.main.mine.wallet.fragment.AccountBindFragment
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil

class AccountBindActivity : BaseActivity() {

    private var mGPHFragmentManager: GPHFragmentManager? = null

    val gphFragmentManager: GPHFragmentManager?
        get() = mGPHFragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        bindData()
    }

    private fun bindData() {
        mGPHFragmentManager = GPHFragmentManager(supportFragmentManager, R.id.fl_content)
        mGPHFragmentManager?.also {
            it.openFragment(
                AccountBindFragment.newInstance(
                    intent.getStringExtra(AccountBindFragment.BIND_TYPE_KEY) ?: AccountBindFragment.BIND_TYPE_WE_CHAT
                )
            )
        }
    }

    override fun onBackPressed() {
        // This is null only when back is pressed before bindData has run, and then the activity
        // just closes.
        if (mGPHFragmentManager == null) {
            justFinish()
            return
        }

        // For example, a count of 2 calls backFragment, while a count of 1 finishes the activity
        // instead of emptying the container.
        if (mGPHFragmentManager!!.count > 1) {
            mGPHFragmentManager?.backFragment()
        } else {
            justFinish()
        }
    }

}
