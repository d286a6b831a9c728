/*
 * Shows an agreement page in a web view inside ProfileActivity and lets the user accept or decline
 * it. bindData wires the toolbar, configures the web view's settings and then loads the page URL.
 * Accepting hands a new ProfileInputFragment to the activity's GPHFragmentManager, while declining
 * or the toolbar back arrow both go through the activity's back handling.
 */
package com.quaritix.gphfix.main.mine.profile.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.main.mine.profile.ProfileActivity
import com.quaritix.reslib.widget.GPHWebView
import org.jetbrains.anko.sdk27.coroutines.onClick

class NewAuthorizeFragment: BaseFragment() {
    private var mFragmentManager: GPHFragmentManager? = null
    /**
     * Read only once, when bindData passes it to loadUrl.
     */
    private  var url = "https://app.agreement.example/load/agreement.html"

    override fun bindLayoutRes(): Int = R.layout.fragment_authorize_new

    override fun bindData() {
        // Is null when the fragment has no activity, and then the accept button does nothing.
        mFragmentManager = (activity as ProfileActivity?)?.getGPHFragmentManager()
        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.let {
            it.onClick {
                activity?.onBackPressed()
            }
        }
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.let {
            it.text = "授权声明"
        }



        // These settings are applied before the page is loaded further down, so the first load
        // already runs with JavaScript and DOM storage enabled.
        requireView().findViewById<GPHWebView>(R.id.gwv_authorize_new).let {
            val webSettings = it.getSettings()
            // Together with overview mode, this fits a wide page to the screen width.
            webSettings.setUseWideViewPort(true)
            webSettings.setLoadWithOverviewMode(true)
            webSettings.setDomStorageEnabled(true) // 开启DOM storage
            webSettings.setDefaultTextEncodingName("UTF-8")
            webSettings.setAllowContentAccess(true) // 是否可访问Content Provider的资源，默认值 true
            webSettings.setAllowFileAccess(true) // 是否可访问本地文件，默认值 true
            // 是否允许通过file url加载的Javascript读取本地文件，默认值 false
            webSettings.setAllowFileAccessFromFileURLs(false)
            // 是否允许通过file url加载的Javascript读取全部资源(包括文件,http,https)，默认值 false
            webSettings.setAllowUniversalAccessFromFileURLs(false)
            webSettings.setMediaPlaybackRequiresUserGesture(false)
            //开启JavaScript支持
            webSettings.setJavaScriptEnabled(true)
            webSettings.setSupportZoom(true)
            // Lets page scripts open windows without a user gesture.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        }
        requireView().findViewById<GPHWebView>(R.id.gwv_authorize_new).loadUrl(url)


        requireView().findViewById<TextView>(R.id.tv_authorize_agree).let {
            it.onClick {
                // Opens a fresh ProfileInputFragment on every tap.
                mFragmentManager?.openFragment(ProfileInputFragment())
            }
        }

        requireView().findViewById<TextView>(R.id.tv_authorize_agree_not).let {
            it.onClick {
                // Declining acts the same as the toolbar back arrow.
                activity?.onBackPressed()
            }
        }
    }
}
