/*
 * Shows the authorization statement inside ProfileActivity and navigates through that activity's
 * GPHFragmentManager. Agreeing opens ProfileInputFragment on the same manager. Disagreeing and the
 * toolbar back arrow both go through the activity's onBackPressed, so its back-hint and
 * fragment-count rules still apply.
 */
package com.quaritix.gphfix.main.mine.profile.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.main.mine.profile.ProfileActivity

import org.jetbrains.anko.sdk27.coroutines.onClick

class AuthorizeFragment : BaseFragment(){

    private var mFragmentManager : GPHFragmentManager? = null

    override fun bindLayoutRes(): Int = R.layout.fragment_authorize

    override fun bindData(){
        // A host that is not a ProfileActivity throws ClassCastException; without an activity this
        // is null and agreeing does nothing.
        mFragmentManager = (activity as ProfileActivity?)?.getGPHFragmentManager()

        view?.findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }
        view?.findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "授权声明"

        view!!.findViewById<TextView>(R.id.tv_authorize_agree).onClick {
            mFragmentManager?.openFragment(ProfileInputFragment())
        }

        view!!.findViewById<TextView>(R.id.tv_authorize_agree_not).onClick {
            activity?.onBackPressed()
        }
    }
}
