/*
 * Shows a single image full screen from the "url" extra, loaded through GlideHelper, and closes
 * when the image is tapped.
 */
package com.quaritix.gphfix.main.bill.detail

import android.os.Bundle
import android.widget.ImageView
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.reslib.utils.GlideHelper
import org.jetbrains.anko.sdk27.coroutines.onClick

class BigImageActivity: BaseActivity() {
    private var mUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_big_image)

        // A missing extra becomes an empty string, so mUrl is never null when passed to
        // GlideHelper.
        mUrl = intent.getStringExtra("url") ?: ""

        val iv = findViewById<ImageView>(R.id.iv_big_image)

        GlideHelper.glide(this, iv, mUrl)

        findViewById<ImageView>(R.id.iv_big_image).onClick { finish() }
    }
}
