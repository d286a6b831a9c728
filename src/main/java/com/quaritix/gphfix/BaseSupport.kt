/*
 * Adds extension helpers that let fragments and activities start screens and services, fill in a
 * shared toolbar layout, show popup menus and write log lines. Before navigating, the fragment and
 * BaseActivity activity starters ask NetworkHelper whether a network is available. If it is not,
 * they show a message instead. The toolbar binders look up fixed view ids, set the title, divider
 * visibility and menu content, and attach click handlers. The menu variant can open a popup built
 * by bindPopupWindow. Fragment helpers go through the host activity, so the fragment must be
 * attached when they are called.
 */
package com.quaritix.gphfix

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.ToastHelper
import org.jetbrains.anko.browse
import org.jetbrains.anko.email
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.makeCall
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sendSMS
import org.jetbrains.anko.share

/**
 * 强制刷新Code
 */
const val RESULT_CODE_REFRESH = 32

/** 设置PopupWindow 变量 */
var mPopupWindow: PopupWindow? = null


//–––––––––––––––––––––––––––––––BaseFragmentAnko–––––––––––––––––––––––––––––––
/**
 * BaseFragment 浏览器打开
 */
fun BaseFragment.browse(url: String, newTask: Boolean = false): Boolean = requireActivity().browse(url, newTask)

/**
 * BaseFragment 分享
 */
fun BaseFragment.share(text: String, subject: String = ""): Boolean = requireActivity().share(text, subject)

/**
 * BaseFragment 邮件
 */
fun BaseFragment.email(email: String, subject: String = "", text: String = ""): Boolean = requireActivity().email(email, subject, text)

/**
 * BaseFragment 拨号
 */
fun BaseFragment.makeCall(number: String): Boolean = requireActivity().makeCall(number)

/**
 * BaseFragment 发送短信
 */
fun BaseFragment.sendSMS(number: String, text: String = ""): Boolean = requireActivity().sendSMS(number, text)

/**
 * BaseFragment 启动Activity中内使用 判断网络是否连接
 */
inline fun <reified T : Activity> BaseFragment.startActivity(vararg params: Pair<String, Any?>) {
    // Precondition: the fragment must be attached, because activity!! throws NullPointerException
    // when it is not. Without a network the target is never started and a string resource message
    // goes to showMsg.
    if (NetworkHelper.isNetworkAvailable(activity!!))
        // Anko builds an Intent for T, copies each params pair into its extras and starts it from
        // the host activity.
        AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)
    else showMsg(resources.getString(R.string.str_no_network))
}

/**
 * BaseFragment 启动Activity中内使用 判断网络是否连接 强制刷新页面
 */
inline fun <reified T : Activity> BaseFragment.startActivityForRefresh(vararg params: Pair<String, Any?>) {
    if (NetworkHelper.isNetworkAvailable(activity!!)) {
        // This is the request code path with RESULT_CODE_REFRESH (32) fixed, so the result comes
        // back to the fragment's onActivityResult with requestCode 32.
        startActivityForResult(AnkoInternals.createIntent(requireActivity(), T::class.java, params), RESULT_CODE_REFRESH)
    } else showMsg(resources.getString(R.string.str_no_network))
}

/**
 * BaseFragment startActivityForResult
 */
inline fun <reified T : Activity> BaseFragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    if (NetworkHelper.isNetworkAvailable(activity!!))
        // This call resolves to the Fragment member startActivityForResult(Intent, Int), not to
        // this extension. Members win over extensions and the argument types differ, so the
        // function does not recurse.
        startActivityForResult(AnkoInternals.createIntent(requireActivity(), T::class.java, params), requestCode)
    else showMsg(resources.getString(R.string.str_no_network))
}

/**
 * BaseFragment service
 */
inline fun <reified T : Service> BaseFragment.startService(vararg params: Pair<String, Any?>) {
    // Unlike the activity starters, starting and stopping a service skips the network check.
    AnkoInternals.internalStartService(requireActivity(), T::class.java, params)
}

/**
 * BaseFragment 停止Service
 */
inline fun <reified T : Service> BaseFragment.stopService(vararg params: Pair<String, Any?>) {
    // params become intent extras, and Anko stops the service that matches that intent.
    AnkoInternals.internalStopService(requireActivity(), T::class.java, params)
}

/**
 * BaseFragment intent
 */
inline fun <reified T : Any> BaseFragment.intentFor(vararg params: Pair<String, Any?>): Intent = AnkoInternals.createIntent(requireActivity(), T::class.java, params)

/**
 * BaseActivityAnko
 */

/**
 * BaseActivity 启动新的Activity 判断网络是否连接
 */
inline fun <reified T : Activity> BaseActivity.startActivity(vararg params: Pair<String, Any?>) {
    // Follows the same rule as the fragment version, but the no-network case calls
    // ToastHelper.showNoNetwork instead of a string resource.
    if (NetworkHelper.isNetworkAvailable(this))
        AnkoInternals.internalStartActivity(this, T::class.java, params)
    else ToastHelper.showNoNetwork(this)
}

/**
 * Context 启动新的Activity 判断网络是否连接
 */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    // Works on any Context. When the receiver is a BaseActivity, Kotlin picks the more specific
    // BaseActivity extension above.
    if (NetworkHelper.isNetworkAvailable(this))
        AnkoInternals.internalStartActivity(this, T::class.java, params)
    else ToastHelper.showNoNetwork(this)
}

/**
 * BaseActivity startActivityForResult 判断网络是否连接
 */
inline fun <reified T : Activity> BaseActivity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    if (NetworkHelper.isNetworkAvailable(this))
        // The result returns to this activity's onActivityResult with the given requestCode.
        AnkoInternals.internalStartActivityForResult(this, T::class.java, requestCode, params)
    else ToastHelper.showNoNetwork(this)
}

/**
 * BaseActivity 强制刷新
 */
inline fun <reified T : Activity> BaseActivity.startActivityForRefresh(vararg params: Pair<String, Any?>) {
    if (NetworkHelper.isNetworkAvailable(this)) {
        // Uses RESULT_CODE_REFRESH as the request code, so onActivityResult can recognise this
        // screen's result by requestCode 32.
        AnkoInternals.internalStartActivityForResult(this, T::class.java, RESULT_CODE_REFRESH, params)
    } else ToastHelper.showNoNetwork(this)
}

//–––––––––––––––––––––––––––––––BaseFragment ToolBar–––––––––––––––––––––––––––––––
/**
 * BaseFragment 绑定值ToolBar
 * menuString 菜单标题  menuVisibility 菜单是否显示 menuListener 菜单事件
 */
fun BaseFragment.bindToolbar(
        title: String, lineVisibility: Int = View.VISIBLE,
        backListener: () -> Unit = { activity?.finish() },
        menuVisibility: Int = View.GONE, menuString: String = "菜单",
        menuListener: () -> Unit
) {
    // view!! throws if the fragment's view does not exist yet or has been destroyed, so call this
    // after onCreateView. Each lookup uses ?., so a layout that lacks an id is skipped without
    // error.
    view!!.findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { backListener() }
    view!!.findViewById<View>(R.id.v_tool_bar_line)?.visibility = lineVisibility
    view!!.findViewById<TextView>(R.id.tv_tool_bar_title)?.text = title
    // The text menu is hidden by default (View.GONE), yet its text and listener are still set
    // below.
    view!!.findViewById<TextView>(R.id.tv_tool_bar_right)?.visibility = menuVisibility
    view!!.findViewById<TextView>(R.id.tv_tool_bar_right)?.text = menuString
    // onClick sets a new listener, so calling bindToolbar again replaces the earlier menu and back
    // handlers instead of adding to them.
    view!!.findViewById<TextView>(R.id.tv_tool_bar_right)?.onClick { menuListener() }

}

/**
 * BaseFragment 绑定值ToolBar
 * menuImageRes 菜单图片  menuVisibility 菜单是否显示
 */
fun BaseFragment.bindToolbar(
        title: String, lineVisibility: Int = View.VISIBLE,
        backListener: () -> Unit = { activity?.finish() },
        menuVisibility: Int = View.GONE, menuImageRes: Int = R.mipmap.ic_logo,
        menuListener: () -> Unit = {}
) {
    view!!.findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { backListener() }
    view!!.findViewById<View>(R.id.v_tool_bar_line)?.visibility = lineVisibility
    view!!.findViewById<TextView>(R.id.tv_tool_bar_title)?.text = title
    // This overload targets the image view iv_tool_bar_menu rather than tv_tool_bar_right. The two
    // overloads are told apart by menuString as String versus menuImageRes as Int.
    view!!.findViewById<ImageView>(R.id.iv_tool_bar_menu)?.visibility = menuVisibility
    view!!.findViewById<ImageView>(R.id.iv_tool_bar_menu)?.imageResource = menuImageRes
    // menuListener defaults to an empty lambda, so the icon reacts to taps but does nothing unless
    // a listener is passed.
    view!!.findViewById<ImageView>(R.id.iv_tool_bar_menu)?.onClick { menuListener() }

}

/**
 * BaseFragment 绑定默认值ToolBar
 */
fun BaseFragment.bindToolbar(
        title: String, lineVisibility: Int = View.VISIBLE,
        backListener: () -> Unit = { activity?.finish() }
) {
    // A call that gives only title, lineVisibility or backListener leaves fewer defaults unused
    // here than in the image overload, so Kotlin resolves it to this one.
    view!!.findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { backListener() }
    view!!.findViewById<View>(R.id.v_tool_bar_line)?.visibility = lineVisibility
    // Menu views are left untouched here and keep whatever the layout declares.
    view!!.findViewById<TextView>(R.id.tv_tool_bar_title)?.text = title

}

//–––––––––––––––––––––––––––––––BaseActivity––––––––––––––––––––––––––––––

/**
 * BaseActivity 绑定值ToolBar
 * menuString 菜单标题  menuVisibility 菜单是否显示 menuListener 菜单事件
 */
fun BaseActivity.bindToolbar(
        title: String,
        lineVisibility: Int = View.VISIBLE,
        backListener: () -> Unit = { finish() },
        menuVisibility: Int = View.GONE, menuString: String = "菜单",
        menuListener: () -> Unit
) {
    // Activity versions search the activity's own views. If the layout is not set or lacks an id,
    // the lookup finds nothing and that step is skipped through ?..
    findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { backListener() }
    findViewById<View>(R.id.v_tool_bar_line)?.visibility = lineVisibility
    findViewById<TextView>(R.id.tv_tool_bar_title)?.text = title
    findViewById<TextView>(R.id.tv_tool_bar_right)?.visibility = menuVisibility
    findViewById<TextView>(R.id.tv_tool_bar_right)?.text = menuString
    // Tapping the text menu runs menuListener through Anko's coroutine click handler.
    findViewById<TextView>(R.id.tv_tool_bar_right)?.onClick {
        menuListener()
    }

}

/**
 * BaseActivity 绑定值ToolBar
 * menuImageRes 菜单图片  menuVisibility 菜单是否显示
 */
fun BaseActivity.bindToolbar(
        title: String,
        lineVisibility: Int = View.VISIBLE,
        backListener: () -> Unit = { finish() },
        menuVisibility: Int = View.GONE, menuImageRes: Int = R.mipmap.ic_logo,
        menuListener: () -> Unit = {}
) {
    findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { backListener() }
    findViewById<View>(R.id.v_tool_bar_line)?.visibility = lineVisibility
    findViewById<TextView>(R.id.tv_tool_bar_title)?.text = title
    // By default the icon is hidden (View.GONE) while R.mipmap.ic_logo is still loaded into it.
    findViewById<ImageView>(R.id.iv_tool_bar_menu)?.visibility = menuVisibility
    findViewById<ImageView>(R.id.iv_tool_bar_menu)?.imageResource = menuImageRes
    // Binding again replaces this listener, the same as in the fragment overloads.
    findViewById<ImageView>(R.id.iv_tool_bar_menu)?.onClick {
        menuListener()
    }
}

/**
 * BaseActivity 绑定默认值ToolBar
 */
fun BaseActivity.bindToolbar(
        title: String, lineVisibility: Int = View.VISIBLE,
        backListener: () -> Unit = { finish() }
) {
    // Minimal form for screens without a menu; back defaults to finish().
    findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { backListener() }
    findViewById<View>(R.id.v_tool_bar_line)?.visibility = lineVisibility
    findViewById<TextView>(R.id.tv_tool_bar_title)?.text = title

}

/**
 * BaseActivity 绑定带菜单的ToolBar
 * menuView 点击菜单时默认以PopupWindow显示的View
 */
fun BaseActivity.bindToolbarWithMenu(
        title: String,
        backListener: () -> Unit = { finish() },
        menuVisibility: Int = View.VISIBLE, menuImageRes: Int = R.mipmap.ic_logo,
        menuView: View,
        menuListener: () -> Unit = { bindPopupWindow(findViewById<ImageView>(R.id.iv_tool_bar_menu), menuView) }
) {
    findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick { backListener() }
    // The divider is always shown here, because this variant has no lineVisibility parameter.
    findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
    findViewById<TextView>(R.id.tv_tool_bar_title)?.text = title
    // The icon is visible by default, unlike in the other image overloads.
    findViewById<ImageView>(R.id.iv_tool_bar_menu)?.visibility = menuVisibility
    findViewById<ImageView>(R.id.iv_tool_bar_menu)?.imageResource = menuImageRes
    // With the default menuListener, each tap calls bindPopupWindow with the icon as anchor and
    // menuView as content, which creates a new PopupWindow every time.
    findViewById<ImageView>(R.id.iv_tool_bar_menu)?.onClick {
        menuListener()
    }
}

//–––––––––––––––––––––––––––––––PopupWindow–––––––––––––––––––––––––––––––
/**
 * PopupWindow
 *  @param  contentViewId 是 PopupWindow要显示的View ID
 *
 * */
fun BaseActivity.bindPopupWindow(anchor: View, contentViewId: Int) {
    // Gets the layout inflater from the base context's system service.
    val inflater = (baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
    // With a null root, the inflated layout's own layout_ attributes are not applied. Its size
    // comes from the WRAP_CONTENT values set in bindPopupWindow.
    val contentView = inflater.inflate(contentViewId, null)
    // Hands off to the View overload, which builds and shows the window.
    bindPopupWindow(anchor, contentView)
}

/**
 * PopupWindow
 * @param  contentView 是 PopupWindow要显示的View
 * PopupWindow 透明取消
 */
fun bindPopupWindow(anchor: View, contentView: View) {
    // WRAP_CONTENT sizes the window to the content view. Passing focusable as true lets the popup
    // take focus, so the back key can dismiss it.
    val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    // Together with the background set next, this makes a touch outside the window dismiss it.
    popupWindow.isOutsideTouchable = true
    //实例化一个全透明的ColorDrawable作为背景
    popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))
    // Shows the popup just below the anchor, aligned to its bottom-left corner.
    popupWindow.showAsDropDown(anchor)
}

//–––––––––––––––––––––––––––––-Log–––––––––––––––––––––––––––––-
/**
 * LOG Error
 */
fun loge(str: String) {
    // Each log helper uses the same fixed tag and adds the prefix "Log:", so loge("x") writes
    // "Log:x" at error level.
    Log.e("广告安装", "Log:$str")
}

/**
 * LOG Debug
 */
fun logd(str: String) {
    // Writes at debug level with the same tag and prefix.
    Log.d("广告安装", "Log:$str")
}

/**
 * LOG Info
 */
fun logi(str: String) {
    // Writes at info level with the same tag and prefix.
    Log.i("广告安装", "Log:$str")
}
