/*
 * Shows settings screens as a fragment stack in fl_content, starting with SettingFragment; other
 * screens reach that stack through getGPHFragmentManager, and the back key pops it until one
 * screen remains.
 */
package com.quaritix.gphfix.main.mine.setting

import android.os.Bundle

import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.main.mine.setting.fragment.SettingFragment
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil

class SettingActivity : BaseActivity() {

    private var mGPHFragmentManager: GPHFragmentManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        StatusBarUtil.setImgTransparent( this )
        StatusBarColorUtils.setStatusBarLightMode( this.window )
        bindData()
    }

    private fun bindData() {
        // Set here, so getGPHFragmentManager returns null until onCreate has run.
        mGPHFragmentManager = GPHFragmentManager(supportFragmentManager, R.id.fl_content)
        mGPHFragmentManager?.openFragment(SettingFragment())
    }

    fun getGPHFragmentManager() = mGPHFragmentManager


    override fun onBackPressed() {
        if ( mGPHFragmentManager == null ){
            justFinish()
            return
        }
        // With two or more fragments, back pops the top one; with one left, the activity finishes
        // rather than leaving the container empty.
        if ( mGPHFragmentManager!!.count > 1 ) {
            mGPHFragmentManager?.backFragment()
        } else {
            justFinish()
        }
    }
}
