/*
 * Hosts the authentication-profile flow. The intent's TYPE_KEY extra selects the first fragment:
 * ProfileEditFragment for TYPE_EDIT, and NewAuthorizeFragment for anything else. That fragment
 * opens through a GPHFragmentManager over fl_content. Child fragments share the manager and one
 * ProfileModel through the getters, and call setBackHint so that back presses ask for confirmation
 * first.
 */
package com.quaritix.gphfix.main.mine.profile

import android.os.Bundle

import androidx.core.content.ContextCompat

import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.main.mine.profile.fragment.NewAuthorizeFragment
import com.quaritix.gphfix.main.mine.profile.fragment.ProfileEditFragment
import com.quaritix.gphfix.model.ProfileModel
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.widget.HintDialog

class ProfileActivity : BaseActivity(){

    companion object {
        const val TYPE_KEY = "ProfileActivityTypeKey"
        const val TYPE_INPUT = "输入认证信息"
        const val TYPE_EDIT = "编辑认证信息"
    }

    private var mGPHFragmentManager: GPHFragmentManager? = null
    private var mProfileModel = ProfileModel()
    /**
     * Defaults to TYPE_INPUT, so a missing extra opens NewAuthorizeFragment.
     */
    private var mType = TYPE_INPUT
    /**
     * While true, onBackPressed shows the exit dialog instead of navigating.
     */
    private var mBackHint = false

    fun getGPHFragmentManager() = mGPHFragmentManager
    fun getProfileModel() = mProfileModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)

        mType = intent.getStringExtra(TYPE_KEY) ?: mType

        bindData()
    }

    private fun bindData(){
        mGPHFragmentManager = GPHFragmentManager(supportFragmentManager, R.id.fl_content)

        val fragment = if (mType == TYPE_EDIT) ProfileEditFragment() else NewAuthorizeFragment()

        mGPHFragmentManager?.openFragment(fragment)
    }

    fun setBackHint(isHint: Boolean){
        mBackHint = isHint
    }

    override fun onBackPressed() {
        // Confirm before leaving while there are unsaved edits
        if (mBackHint){
            HintDialog.Builder(this, ContextCompat.getColor(this, R.color.startup_color))
                .addTitle("提示")
                .addContent("是否退出编辑？退出后已输入的数据将会被清除")
                .addLeftButton("退出") {
                    // Clearing the flag before calling onBackPressed again lets the back press
                    // skip the dialog and fall through to normal navigation; without this the
                    // dialog would reopen.
                    mBackHint = false
                    onBackPressed()
                }
                .addRightButton("继续编辑")
                .show()
            // Stops this back press from also navigating. The right button has no action, so the
            // flag stays set.
            return
        }

        if (mGPHFragmentManager==null){
            justFinish()
        }else{
            if (mGPHFragmentManager!!.getCount()>1){
                mGPHFragmentManager?.backFragment()
            }else{
                justFinish()
            }
        }
    }
}
