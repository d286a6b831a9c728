/*
 * A plain WebViewClient is what keeps link navigation inside this view. With no client set,
 * WebView hands links to another app.
 */
package com.quaritix.reslib.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 页内打开链接的 WebView（不跳到外部浏览器）
 */
class GPHWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    init {
        webViewClient = WebViewClient()
    }
}
