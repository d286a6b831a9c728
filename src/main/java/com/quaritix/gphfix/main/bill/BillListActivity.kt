/*
 * Shows one bill list chosen by the KEY_BILL_TYPE extra. onCreate sets the layout and status bar,
 * then bindData derives a toolbar title and opens a FixBillListFragment in fl_content through a
 * GPHFragmentManager. Fragments can reach that manager through getGPHFragmentManager, and
 * onBackPressed uses it to step back through opened fragments before the activity finishes.
 */
package com.quaritix.gphfix.main.bill

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.base.GPHFragmentManager
import com.quaritix.gphfix.main.bill.fragment.FixBillListFragment
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import org.jetbrains.anko.sdk27.coroutines.onClick

class BillListActivity: BaseActivity() {
    companion object {
        /**
         * These are the values for the KEY_BILL_TYPE extra. Each one other than BILL_TYPE_ALL also
         * becomes the list filter as its decimal string.
         */
        const val BILL_TYPE_ALL = 0
        const val BILL_TYPE_DEFINE = 1
        const val BILL_TYPE_SERVICE = 2
        const val BILL_TYPE_ACCEPTANCE = 3
        const val BILL_TYPE_FINISH = 4

        const val KEY_BILL_TYPE = "BillListActivity_BillType"
    }


    /**
     * Stays null until bindData creates it during onCreate.
     */
    private var mGPHFragmentManager: GPHFragmentManager? = null

    fun getGPHFragmentManager(): GPHFragmentManager? {
        return mGPHFragmentManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bill_list)

        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)

        bindData()
    }

    private fun bindData() {
        val billType = intent.getIntExtra(KEY_BILL_TYPE, 0)

        // A missing extra reads as 0 and, like any unlisted value, takes the else title.
        val title = when(billType) {
            BILL_TYPE_DEFINE -> {
                "待确定"
            }

            BILL_TYPE_SERVICE -> {
                "服务中"
            }

            BILL_TYPE_ACCEPTANCE -> {
                "待验收"
            }

            BILL_TYPE_FINISH -> {
                "已完成"
            }

            else -> {
                "全部订单"
            }
        }

        findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            finish()
        }

        findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE

        findViewById<TextView>(R.id.tv_tool_bar_title)?.text = title

        mGPHFragmentManager = GPHFragmentManager(supportFragmentManager, R.id.fl_content)

        // BILL_TYPE_ALL passes an empty filter, while BILL_TYPE_SERVICE passes "2".
        mGPHFragmentManager?.openFragment(
            FixBillListFragment.newInstance(if (billType == BILL_TYPE_ALL) "" else billType.toString())
        )
    }

    override fun onBackPressed() {
        if (mGPHFragmentManager == null) {
            justFinish()
            return
        }

        // With more than one fragment open, back returns to the previous one; otherwise the
        // activity closes.
        if (mGPHFragmentManager!!.getCount() > 1) {
            mGPHFragmentManager?.backFragment()
        } else {
            justFinish()
        }
    }
}
