/*
 * Shows a three-page swipeable intro of full-screen images, with a row of gray dots and a red dot
 * that slides along them as pages scroll. initData builds the image views and dots, sets the pager
 * adapter, and registers a one-shot layout listener that measures the dot spacing into leftmax;
 * the page-change listener then scales leftmax by scroll progress. onPageSelected tracks
 * currentItem, which the touch listener reads. A long leftward swipe on the last page opens login
 * or main, depending on a stored token, marks the guide as seen and finishes.
 */
package com.quaritix.gphfix.splash

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.login.LoginActivity
import com.quaritix.gphfix.main.MainActivity
import com.quaritix.reslib.widget.selector.view.BottomDialog
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.quaritix.reslib.utils.ToastHelper

import java.util.ArrayList

import org.jetbrains.anko.startActivity

class GuideActivity : BaseActivity() {

    companion object {
        /**
         * Preference key that checkPermissions sets to true whenever the guide is left.
         */
        val START_MAIN = "start_main"
    }

    private var currentItem = 0 //展示条目的位置

    //定义数据
    private var imageViews: ArrayList<ImageView>? = null
    private var widthdpi = 0   //小圆点的宽和高
    /**
     * Stays 0 until onGlobalLayout measures it, so the red dot does not move before the first
     * layout.
     */
    private var leftmax = 0   //小红点移动的最大距离

    private val REQUEST_WRITE_EXTERNAL_STORAGE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        initData()
    }

    private fun initData() {
        //初始化数据
        //图片资源id数组
        val imageids = intArrayOf(R.mipmap.img_start1, R.mipmap.img_start2, R.mipmap.img_start3)

        // 10dp converted to pixels, used both as the dot size and as the gap between dots.
        widthdpi = BottomDialog.dip2px(this, 10f).toInt()

        //初始化要展示额数据
        imageViews = ArrayList()
        for (index in 0 .. 2) {
            val image = ImageView(this)
            image.setImageResource(imageids[index])
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            imageViews!!.add(image)

            //初始化小圆点
            val point = ImageView(this)
            point.setBackgroundResource(R.mipmap.point_gray)

            //初始化布局参数,宽高为widthdpi,父控件是谁,就是谁声明的布局参数
            val layoutParams = LinearLayout.LayoutParams(widthdpi, widthdpi)
            // Only dots after the first get a left margin, so neighbouring dots' left edges are
            // two widthdpi apart, e.g. 60px when 10dp is 30px.
            if (index != 0) {
                layoutParams.leftMargin = widthdpi
            }
            point.layoutParams = layoutParams

            // Dots are appended in loop order, so child index i of this group matches page i.
            val ll_point_group = findViewById<LinearLayout>(R.id.ll_point_group)

            //给线性布局添加子View
            ll_point_group!!.addView(point)
        }

        val vp = findViewById<ViewPager>(R.id.viewpager)
        vp!!.adapter = MyPagerAdapter()

        val iv_red_point = findViewById<ImageView>(R.id.iv_red_point)

        //Layout结束的时候,就会调用回调相应方法

        //添加视图树的变化的监听,从而获取两个小圆点之间的距离
        iv_red_point!!.viewTreeObserver.addOnGlobalLayoutListener(MyOnGlobalLayoutListener())

        //设置页面滑动的监听
        findViewById<ViewPager>(R.id.viewpager)!!.setOnPageChangeListener(MyOnPageChangeListener())

        // Returning false leaves the touch to the ViewPager, so paging still works; this listener
        // only records DOWN and UP positions.
        findViewById<ViewPager>(R.id.viewpager)!!.setOnTouchListener(object : View.OnTouchListener{
            internal var startX = 0f
            internal var startY = 0f
            internal var endX = 0f
            internal var endY = 0f

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                        startY = event.y
                    }
                    MotionEvent.ACTION_UP -> {
                        endX = event.x
                        endY = event.y

                        //开始判断条件
                        //1.当前item为最后一个
                        //2.起始坐标 > 终点坐标
                        //3.x方向滑动的距离 >= 1/4屏幕
                        val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                        val displaySize = Point()
                        wm.defaultDisplay.getSize(displaySize)
                        val width = displaySize.x

                        // Only a right-to-left drag on the last page (index 2) counts, e.g. on a
                        // 1080px-wide display, startX 900 and endX 600 gives 300, which is at
                        // least 270, so the guide is left.
                        if (currentItem == imageViews!!.size -1 && (startX - endX) >= width/4) {
                            goToMainActivity()
                            // Called right after the next activity is started so that it sets that
                            // transition's animation.
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left)
                        }
                    }
                }
                return false
            }

        })
    }

    private fun goToMainActivity() {
        checkPermissions()
    }

    private fun checkPermissions() {
        // The stored token picks the target: an empty token goes to login, anything else goes to
        // main.
        val token = SharedPreferencesUtils.getParam(this, "token", "")
        //第一次登陆的时候token为空，直接去登陆页面
        if (token.toString().isEmpty()) {
            // With no network only a toast is shown, yet the lines below still mark the guide as
            // seen and finish it.
            if (NetworkHelper.isNetworkAvailable(this)){
                startActivity<LoginActivity>()

            }else ToastHelper.showNoNetwork(this)
        }else {
            if (NetworkHelper.isNetworkAvailable(this)) {
                startActivity<MainActivity>()
            }else ToastHelper.showNoNetwork(this)
        }
        SharedPreferencesUtils.setParam(this, START_MAIN, true)
        justFinish()
    }

    /**
     * An empty override makes Back do nothing on this screen.
     */
    override fun onBackPressed() {
    }

    inner class MyOnPageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        /*
        position 当前页面的位置
        positionOffset 当前页面的百分比
        positionOffsetPixels以像素单位,当前页面偏移的距离
         */
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // E.g. leftmax 60, position 1, positionOffset 0.5 gives leftMargin 90, halfway between
            // the second and third dots.
            val leftmargin = (position * leftmax + positionOffset * leftmax).toInt()

            val params = findViewById<ImageView>(R.id.iv_red_point)!!.layoutParams as RelativeLayout.LayoutParams

            params.leftMargin = leftmargin

            findViewById<ImageView>(R.id.iv_red_point)!!.layoutParams = params
        }

        override fun onPageSelected(position: Int) {
            currentItem = position
        }
    }

    inner class MyOnGlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener is removed before measuring, so the measurement runs on the first
            // layout pass only.
            findViewById<ImageView>(R.id.iv_red_point)!!.viewTreeObserver.removeGlobalOnLayoutListener(this)

            // One red-dot step is the gap between the left edges of the first two dots; this needs
            // at least two dots in the group.
            leftmax = findViewById<LinearLayout>(R.id.ll_point_group)!!.getChildAt(1).left -
                    findViewById<LinearLayout>(R.id.ll_point_group)!!.getChildAt(0).left
        }
    }

    inner class MyPagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            // Taken from imageViews, so the page count matches the number of dots created in the
            // same loop.
            return imageViews!!.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the view itself as the page key, so comparing identity is
            // enough.
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The views are reused from the list, not created per page; destroyItem removes each
            // one, so it has no parent when it is added again.
            val image = imageViews!![position]

            container.addView(image)//给container 添加view

            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

}
