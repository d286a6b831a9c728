/*
 * Hosts the notification screens. onCreate applies the shared fragment layout and status bar
 * styling, then bindData builds a GPHFragmentManager over fl_content and opens NotifyTypeFragment
 * as the first page. getGPHFragmentManager exposes that manager and returns null until onCreate
 * has run.
 */
package com.quaritix.gphfix.main.mine.notify

import android.os.Bundle

import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.main.mine.notify.fragment.NotifyTypeFragment
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil

class NotifyActivity : BaseActivity(){

    private var mGPHFragmentManager: GPHFragmentManager? = null

    fun getGPHFragmentManager() = mGPHFragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        bindData()
    }

    private fun bindData(){
        mGPHFragmentManager = GPHFragmentManager(supportFragmentManager, R.id.fl_content)

        mGPHFragmentManager?.openFragment(NotifyTypeFragment())
    }

    override fun onBackPressed() {
        if (mGPHFragmentManager==null){
            justFinish()
        }else{
            // With a count of one or less, only the first fragment is left, so the activity
            // finishes instead of stepping back.
            if (mGPHFragmentManager!!.getCount()>1){
                mGPHFragmentManager?.backFragment()
            }else{
                justFinish()
            }
        }
    }
}
