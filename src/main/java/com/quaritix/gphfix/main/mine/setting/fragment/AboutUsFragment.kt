/*
 * Fills an about screen with a toolbar whose back arrow uses the activity's back handling, a
 * rounded logo, a version label, and a row that opens the agreement page outside the app.
 */
package com.quaritix.gphfix.main.mine.setting.fragment

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.quaritix.reslib.widget.selector.view.BottomDialog
import com.quaritix.reslib.utils.GlideHelper

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 关于我们
 */
class AboutUsFragment : BaseFragment() {

    override fun bindLayoutRes() = R.layout.fragment_about_us

    override fun bindData() {
        // Delegating to the host activity keeps the back logic in one place, and SettingActivity's
        // onBackPressed pops its fragment stack there.
        view?.findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            activity?.onBackPressed()
        }
        view?.findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "关于我们"

        // The 10dp corner radius is converted to pixels, so the rounding looks the same across
        // screen densities.
        val transformation = RoundedCorners(BottomDialog.dip2px(activity!!, 10f).toInt())
        GlideHelper.glide(activity, view!!.findViewById<ImageView>(R.id.iv_launch), R.mipmap.ic_logo, transformation)

        view?.findViewById<TextView>(R.id.tv_banben)?.text = StringBuffer( "v" ).append( "1.0" ).append( "版本" )
        view?.findViewById<RelativeLayout>(R.id.rl_pact)?.onClick {
            // ACTION_VIEW with an http URI hands the page to whichever app handles web links.
            activity?.startActivity( Intent( Intent.ACTION_VIEW, Uri.parse( "http://app.vendor.example/agreement/installPAct.html" )))
        }
    }


}
