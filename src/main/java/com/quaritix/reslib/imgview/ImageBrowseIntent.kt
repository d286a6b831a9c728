/*
 * Starts the full-screen image browser with the URL list and the start index as extras. A null
 * context makes the call do nothing.
 */
package com.quaritix.reslib.imgview

import android.app.Activity
import android.content.Context
import android.content.Intent

object ImageBrowseIntent {

    /**
     * 全屏浏览网络图片，左右滑动切换，从第 index 张开始
     */
    fun showUrlImageBrowse(context: Context?, urls: ArrayList<String>, index: Int) {
        context ?: return
        val intent = Intent(context, ImageBrowseActivity::class.java)
        intent.putStringArrayListExtra(ImageBrowseActivity.KEY_URLS, urls)
        intent.putExtra(ImageBrowseActivity.KEY_INDEX, index)
        // A context that is not an Activity has no task to join, so the browser is started in a
        // new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
