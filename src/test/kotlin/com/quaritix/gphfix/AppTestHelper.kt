package com.quaritix.gphfix

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.SHOP_HOST
import com.quaritix.reslib.data.api.WX_HOST
import com.quaritix.reslib.utils.SharedPreferencesUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in and points every host the app calls at it. */
fun startBackend(): BackendServer = BackendServer.start().also {
    REQUEST_HOST = it.baseUrl
    SHOP_HOST = it.baseUrl
    WX_HOST = it.baseUrl
}

/** Runs the main looper (where loopj answers) until [done] holds, failing after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
        Thread.sleep(10)
    }
}

/** Runs the main looper for [ms] of real time, so answers that are due arrive. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Signs [phone] in on the backend and stores the token as the app does after a login. */
fun signIn(server: BackendServer, phone: String = "13800000001"): String {
    val token = "token_$phone"
    server.state.tokens[token] = server.state.user(phone)!!.id
    val context = RuntimeEnvironment.getApplication()
    AccountHelper.setToken(context, token)
    SharedPreferencesUtils.setParam(context, "phone", phone)
    return token
}

/** The texts of every shown TextView (buttons and fields too) under [view], in layout order. */
fun textsOf(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString() ?: "" }).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
    else -> emptyList()
}
