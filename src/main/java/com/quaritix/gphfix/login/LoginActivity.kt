/*
 * Hosts either the password-reset screen or the verification-code login screen in one fragment
 * container, chosen by an intent extra. After onCreate sets the layout and status bar, bindData
 * reads the extra and opens the first fragment through a GPHFragmentManager bound to fl_content.
 * onBackPressed steps back through that manager while it holds more than one fragment, and
 * otherwise finishes the activity.
 */
package com.quaritix.gphfix.login

import android.os.Bundle
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.login.fragment.LoginVCodeFragment
import com.quaritix.gphfix.login.fragment.PwdForgetFragment
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil

class LoginActivity : BaseActivity() {
    private var mGPHFragmentManager: GPHFragmentManager? = null
    private var mType:String = TYPE_LOGIN
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)
        bindData()
    }

    private fun bindData() {
        // A missing extra falls back to TYPE_LOGIN, and any value other than TYPE_FORGET also
        // opens the login fragment.
        mType = intent.getStringExtra(KEY_TYPE)?:TYPE_LOGIN
        mGPHFragmentManager = GPHFragmentManager(supportFragmentManager, R.id.fl_content)

        if (mType == TYPE_FORGET){
            mGPHFragmentManager?.openFragment(PwdForgetFragment())
        }else{
            mGPHFragmentManager?.openFragment(LoginVCodeFragment())
        }


    }

    companion object{
        /**
         * The value stored under this key is compared with TYPE_FORGET to choose the first
         * fragment.
         */
        const val KEY_TYPE = "LoginActivity.mType"
        const val TYPE_FORGET = "修改密码"
        const val TYPE_LOGIN = "登录"
    }

    fun getGPHFragmentManager(): GPHFragmentManager? {
        return mGPHFragmentManager
    }

    override fun onBackPressed() {
       if (mGPHFragmentManager == null){
           justFinish()
           return
       }
        if (mGPHFragmentManager!!.count> 1){
            mGPHFragmentManager?.backFragment()
        }else{
            justFinish()
        }
    }

}
