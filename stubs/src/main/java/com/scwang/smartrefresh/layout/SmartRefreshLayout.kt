// Stand-in for SmartRefreshLayout 1.1.x (com.scwang.smartrefresh.layout), which is served only for the old
// support library: a layout around its content (first child). Pulling the content down at its top starts a
// refresh, pulling it up at its bottom starts a load-more; each keeps its state until finished, and load-more
// is off while there is no more data. The content stays shifted while a refresh or load-more runs.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

open class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), RefreshLayout {

    private var mRefreshListener: OnRefreshListener? = null
    private var mLoadMoreListener: OnLoadMoreListener? = null
    private var mRefreshing = false
    private var mLoading = false
    private var mNoMoreData = false

    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /** Pull distance that starts a refresh or load-more; the content moves half of the pull. */
    private val mTrigger = 80 * resources.displayMetrics.density
    private var mDownY = 0f
    private var mPull = 0f

    private val mContent: View? get() = if (childCount > 0) getChildAt(0) else null

    override fun setOnRefreshListener(listener: OnRefreshListener): RefreshLayout {
        mRefreshListener = listener
        return this
    }

    override fun setOnLoadMoreListener(listener: OnLoadMoreListener): RefreshLayout {
        mLoadMoreListener = listener
        return this
    }

    private fun canRefresh() = !mRefreshing && !mLoading && mRefreshListener != null

    private fun canLoadMore() = !mRefreshing && !mLoading && !mNoMoreData && mLoadMoreListener != null

    override fun autoRefresh(): Boolean {
        if (!canRefresh()) return false
        mRefreshing = true
        mContent?.translationY = mTrigger / 2
        mRefreshListener?.onRefresh(this)
        return true
    }

    override fun autoLoadMore(): Boolean {
        if (!canLoadMore()) return false
        mLoading = true
        mContent?.translationY = -mTrigger / 2
        mLoadMoreListener?.onLoadMore(this)
        return true
    }

    override fun finishRefresh(): RefreshLayout = finishRefresh(true)

    override fun finishRefresh(success: Boolean): RefreshLayout {
        if (mRefreshing) mContent?.translationY = 0f
        mRefreshing = false
        return this
    }

    override fun finishLoadMore(): RefreshLayout = finishLoadMore(true)

    override fun finishLoadMore(success: Boolean): RefreshLayout {
        if (mLoading) mContent?.translationY = 0f
        mLoading = false
        return this
    }

    override fun setNoMoreData(noMoreData: Boolean): RefreshLayout {
        mNoMoreData = noMoreData
        return this
    }

    override fun isRefreshing() = mRefreshing

    override fun isLoading() = mLoading

    /** How far the pull from [mDownY] to [y] may go: down only at the content's top, up only at its bottom. */
    private fun pullTo(y: Float): Float {
        val dy = y - mDownY
        return when {
            dy > 0 && canRefresh() && mContent?.canScrollVertically(-1) != true -> dy
            dy < 0 && canLoadMore() && mContent?.canScrollVertically(1) != true -> dy
            else -> 0f
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> mDownY = ev.y
            MotionEvent.ACTION_MOVE -> return Math.abs(pullTo(ev.y)) > mTouchSlop
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> mDownY = ev.y
            MotionEvent.ACTION_MOVE -> {
                mPull = pullTo(ev.y)
                mContent?.translationY = mPull / 2
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mContent?.translationY = 0f
                if (ev.actionMasked == MotionEvent.ACTION_UP) {
                    if (mPull >= mTrigger) autoRefresh() else if (-mPull >= mTrigger) autoLoadMore()
                }
                mPull = 0f
            }
        }
        return true
    }
}
