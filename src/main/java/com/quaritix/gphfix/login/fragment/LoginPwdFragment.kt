/*
 * Password login screen: it prefills the phone field from LoginVCodeFragment.PHONE, checks the
 * phone, the password and agreement consent, then logs in through AccountHelper.
 * LoginVCodeFragment.PHONE is state shared with other login screens: the code-login link, the
 * forgot-password link and the login button each copy the typed phone into it first. On success it
 * records consent, starts MainActivity if the network is up, and finishes the hosting activity.
 */
package com.quaritix.gphfix.login.fragment

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.BaseFragment
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.login.LoginActivity
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class LoginPwdFragment : BaseFragment() {
    override fun bindLayoutRes(): Int {
        return R.layout.fragment_login_pwd
    }

    /**
     * Set from the hosting LoginActivity in bindData; if the host is not a LoginActivity it stays
     * null and the forgot-password link does nothing.
     */
    private var mFragmentManager: GPHFragmentManager ?= null

    override fun bindData() {
        val activity = activity as LoginActivity?
        mFragmentManager = activity?.getGPHFragmentManager()

        requireView().findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { this@LoginPwdFragment.activity?.onBackPressed() }
        requireView().findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "密码登录"

        // The field is filled only when the shared phone is non-empty, so an empty value keeps
        // whatever text the layout provides.
        if (LoginVCodeFragment.PHONE.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.et_login_pwd_phone).setText(LoginVCodeFragment.PHONE)
        }

        requireView().findViewById<TextView>(R.id.tv_login_pwd_login).onClick { verifyLoginInfo() }
        // Saving the typed phone before going back lets any screen that reads
        // LoginVCodeFragment.PHONE reuse it.
        requireView().findViewById<TextView>(R.id.tv_login_pwd_login_vcode).onClick {
            LoginVCodeFragment.PHONE = requireView().findViewById<EditText>(R.id.et_login_pwd_phone).text.toString()
            this@LoginPwdFragment.activity?.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.tv_login_pwd_forget).onClick {
            LoginVCodeFragment.PHONE = requireView().findViewById<EditText>(R.id.et_login_pwd_phone).text.toString()
            mFragmentManager?.openFragment(PwdForgetFragment())
        }
    }

    private fun verifyLoginInfo() {
        // The shared phone is written before validation, so it changes even when a check below
        // fails; only emptiness is checked, not the number's format.
        LoginVCodeFragment.PHONE = requireView().findViewById<EditText>(R.id.et_login_pwd_phone).text.toString()
        val pwd = requireView().findViewById<EditText>(R.id.et_login_pwd_pwd).text.toString()

        if (LoginVCodeFragment.PHONE.isEmpty()) {
            showMsg("请输入正确的手机号！")
            return
        }
        if (pwd.isEmpty()) {
            showMsg("请输入密码！")
            return
        }

        // The agreement box may stay unchecked once it was accepted at an earlier login
        if (!(requireView().findViewById<CheckBox>(R.id.cb_login_pwd_login_agreement).isChecked) &&
            SharedPreferencesUtils.getParam(activity, "agreement", "").toString().isEmpty()
        ) {
            showMsg("请同意隐私协议！")
            return
        }

        // Only the fact that the callback runs matters here; both of its arguments are ignored.
        AccountHelper.login(activity!!, LoginVCodeFragment.PHONE, pwd) { _, _ ->
            loginSucceed()
        }
    }

    private fun loginSucceed() {
        showMsg("登录成功")
        // Storing a non-empty value makes the agreement check in verifyLoginInfo pass on later
        // logins even with the box unchecked.
        SharedPreferencesUtils.setParam(activity, "agreement", "1")
        // The activity is finished in both branches; MainActivity starts only when the network is
        // available.
        if (NetworkHelper.isNetworkAvailable(activity!!)) {
            requireActivity().startActivity<MainActivity>()
        } else {
            showMsg(resources.getString(R.string.str_no_network))
        }
        (activity as BaseActivity?)?.justFinish()
    }
}
