/*
 * Full-screen pager over the image URLs passed in the intent extras. Each page is a new ImageView
 * loaded by GlideHelper and removed when the pager drops it. A label shows the current position as
 * "n/total", and the pager opens on the requested index.
 */
package com.quaritix.reslib.imgview

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.quaritix.reslib.R
import com.quaritix.reslib.utils.GlideHelper

/**
 * ImageBrowseIntent 打开的图片浏览页：点图片关闭
 */
class ImageBrowseActivity : Activity() {

    /**
     * Extra keys the launcher must use: one for a string list of URLs and one for the start index.
     */
    companion object {
        const val KEY_URLS = "urls"
        const val KEY_INDEX = "index"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reslib_activity_image_browse)
        // A missing list becomes empty, which gives zero pages.
        val urls = intent.getStringArrayListExtra(KEY_URLS) ?: arrayListOf()
        val indexView = findViewById<TextView>(R.id.reslib_tv_browse_index)
        val pager = findViewById<ViewPager>(R.id.reslib_vp_browse)
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = urls.size

            // Each page's key object is its own ImageView.
            override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(container.context)
                // Tapping any image closes the browser.
                image.setOnClickListener { finish() }
                GlideHelper.glide(this@ImageBrowseActivity, image, urls[position])
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The label is one-based; page index 2 of 5 reads "3/5".
                indexView.text = "${position + 1}/${urls.size}"
            }
        })
        val index = intent.getIntExtra(KEY_INDEX, 0)
        pager.currentItem = index
        // Set here as well, so the label is filled before any page change is reported; index 1 of
        // 3 shows "2/3".
        indexView.text = "${index + 1}/${urls.size}"
    }
}
