/*
 * Lets the user set a six-digit balance payment password by typing it twice on an on-screen
 * keypad, then posts it to the server. The nested adapter draws a three-column grid of twelve keys
 * and moves a focus highlight across six boxes owned by the activity, masking each digit as "*".
 * When the sixth digit lands, it passes the digits to the activity's finish callback. That
 * callback stores the first entry and resets the adapter for confirmation, then sends the password
 * with the account token once the two entries match. The server reply is parsed and routed by its
 * code: 401, 500, other nonzero, or 0 for success.
 */
package com.quaritix.gphfix.main.mine.setting

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseViewHolder
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.GPHQuickAdapter
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import kotlinx.android.synthetic.main.activity_pay_pw_setting.*
import org.jetbrains.anko.sdk27.coroutines.onClick

//余额支付密码设置
class BalancePayPwSettingActivity : BaseActivity(){

    /**
     * Holds no copy of the boxes: it writes straight into the activity's list, so the activity and
     * the adapter share the same six TextViews and must agree on how the input state is reset.
     */
    class PayInputAdapter(private val context : Context, private val views : ArrayList<TextView>, data : List<String>)
        : GPHQuickAdapter<String, BaseViewHolder>(R.layout.item_balance_pay_input, data) {

        /**
         * Runs from 0 to 6 and equals both the number of digits entered and the index of the next
         * box to fill; 6 means full.
         */
        private var mFocusIndex = 0
        /**
         * Raw digits typed so far; every branch keeps its length equal to mFocusIndex.
         */
        private var mInputStr = StringBuilder("")
        private var mFinishListener : (String) -> Unit = { _ -> }
        private var mFocusClick : () -> Unit = {}

        init {
            // The first box starts highlighted, matching mFocusIndex = 0.
            views[0].backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_title))
            for (v in views)
                v.onClick {
                    mFocusClick.invoke()
                }
        }
        override fun convert(helper: BaseViewHolder?, item: String?) {
            if (helper == null || item == null)
                return

            // Every label is numeric; "-1" is the blank key and "-2" is delete, and both draw with
            // no text on the keyboard background colour.
            if (item.toInt() < 0) {
                helper.setText(R.id.tv_balance_pay_input, "")
                helper.setBackgroundColor(R.id.tv_balance_pay_input, ContextCompat.getColor(context, R.color.color_input_keyboard))
            } else {
                helper.setText(R.id.tv_balance_pay_input, item)
                helper.setBackgroundColor(R.id.tv_balance_pay_input, ContextCompat.getColor(context, R.color.color_fg_page))
            }
            // Only the delete key shows its icon.
            helper.setVisible(R.id.iv_balance_pay_input, item.toInt() == -2)
            helper.itemView.onClick {
                //空白按钮直接忽略
                if (item == "-1")
                    return@onClick

                // Each press first clears every highlight, and each branch below re-highlights
                // exactly one box.
                views.forEach {
                    it.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_sub_text))
                }

                if (item == "-2") {
                    //删除按钮
                    if (mFocusIndex == 0) {
                        views[mFocusIndex].backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_title))
                        return@onClick
                    }
                    mFocusIndex--
                    views[mFocusIndex].text = ""
                    views[mFocusIndex].backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_title))
                    // Drops the last digit; for example "123" gives lastIndex 2, and delete(2, 3)
                    // leaves "12". mFocusIndex > 0 guarantees the string is not empty here.
                    mInputStr.delete(mInputStr.lastIndex, mInputStr.length)
                    return@onClick
                }
                //数字按钮
                if (mFocusIndex == 6) {
                    views[mFocusIndex - 1].backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_title))
                    return@onClick
                }
                views[mFocusIndex].text = "*"
                mInputStr.append(item)
                mFocusIndex++

                if (mFocusIndex == 6) {
                    views[mFocusIndex - 1].backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_title))
                    mFinishListener.invoke(mInputStr.toString())
                    return@onClick
                }

                views[mFocusIndex].backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_title))
            }
        }

        fun setOnViewsClick(listener : () -> Unit) {
            mFocusClick = listener
        }

        fun setOnFinishInput(listener : (String) -> Unit) {
            mFinishListener = listener
        }

        /**
         * Restores focus and digits only; the box texts are cleared by the activity's callers.
         */
        fun reset() {
            views.forEach {
                it.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_sub_text))
            }
            mFocusIndex = 0
            views[mFocusIndex].backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_title))
            mInputStr.clear()
        }
    }

    /**
     * Twelve keys in grid order, so three columns give the rows 1-3, 4-6, 7-9 and blank/0/delete.
     */
    private val mInputData = arrayListOf("1","2","3","4","5","6","7","8","9","-1","0","-2")
    private lateinit var mInputViews : ArrayList<TextView>
    private lateinit var mInputAdapter : PayInputAdapter
    /**
     * True while the first entry is being typed; after that, mInputPwd holds the first entry for
     * comparison.
     */
    private var mIsFirstInput = true
    private var mInputPwd = ""
    /**
     * Tells onBackPressed whether to slide the keypad out before finishing.
     */
    private var mInputIsDisplay = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_pw_setting)
        StatusBarUtil.setImgTransparent(this)
        StatusBarColorUtils.setStatusBarLightMode(window)

        initData()
    }

    private fun initData() {
        mInputViews = arrayListOf(tv_pay_pw_setting_1, tv_pay_pw_setting_2, tv_pay_pw_setting_3,
                tv_pay_pw_setting_4, tv_pay_pw_setting_5, tv_pay_pw_setting_6)

        iv_tool_bar_back.onClick {
            finish()
        }
        tv_tool_bar_title.text = "安全验证"

        mInputAdapter = PayInputAdapter(applicationContext, mInputViews, mInputData)
        gl_pay_pw_setting_input.adapter = mInputAdapter
        gl_pay_pw_setting_input.layoutManager = GridLayoutManager(this, 3)

        tv_pay_pw_reset.onClick {
            resetInputPwd()
        }

        // A mismatch only shows a message; the adapter stays full, so the user must delete digits
        // or tap reset to retry.
        mInputAdapter.setOnFinishInput {
            if (mIsFirstInput) {
                firstInputOver(it)
                return@setOnFinishInput
            }
            //与第一次输入不一致
            if (it != mInputPwd) {
                showMsg("密码不一致")
                return@setOnFinishInput
            }
            //设置网络请求
            requestSetPayPwdAPI(AccountHelper.getToken(this), it)
        }
        mInputAdapter.setOnViewsClick {
            startInput()
        }
    }

    /**
     * Works only during confirmation: it goes back to the first entry, discards the stored
     * password and dims the reset link to half opacity.
     */
    private fun resetInputPwd() {
        if (mIsFirstInput)
            return

        mIsFirstInput = true

        tv_pay_pw_reset.alpha = 0.5F
        mInputPwd = ""
        mInputViews.forEach {
            it.text = ""
        }
        tv_pay_pw_setting_title.text = getString(R.string.str_pay_pw_first)
        mInputAdapter.reset()
    }

    /**
     * Stores the first entry, enables the reset link, clears the boxes and swaps the title to the
     * confirmation prompt before the adapter restarts at box 0.
     */
    private fun firstInputOver(pwd : String) {
        mIsFirstInput = false

        tv_pay_pw_reset.alpha = 1F
        mInputPwd = pwd
        mInputViews.forEach {
            it.text = ""
        }
        tv_pay_pw_setting_title.text = getString(R.string.str_pay_pw_second)
        mInputAdapter.reset()
    }

    /**
     * Called on every resume and every box tap, so the slide-in animation replays even when the
     * keypad is already visible.
     */
    private fun startInput() {
        gl_pay_pw_setting_input.visibility = View.VISIBLE
        gl_pay_pw_setting_input.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_translate_input))

        mInputIsDisplay = true
    }

    override fun onResume() {
        super.onResume()

        startInput()
    }

    /**
     * The first Back press animates the keypad out and finishes when the animation ends. Because
     * the flag is already false, a second press during the animation goes straight to super.
     */
    override fun onBackPressed() {
        if (mInputIsDisplay) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.anim_translate_output)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }
                override fun onAnimationEnd(animation: Animation?) {
                    gl_pay_pw_setting_input.visibility = View.GONE
                    finish()
                }
                override fun onAnimationStart(animation: Animation?) {

                }
            })
            gl_pay_pw_setting_input.startAnimation(animation)
            mInputIsDisplay = false
        } else
            super.onBackPressed()
    }

    /**
     * Failures reported through onRequestFailed are shown to the user as a message.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode : Int) {
        showMsg(msg)
    }

    //设置支付密码
    private fun requestSetPayPwdAPI(token: String,balancePassword : String) {
        val url = "/installmasterwithdrawalsrecords/setBalancePassword"
        // The password and token are sent as form fields of the POST.
        val pairs = arrayOf(Pair("balancePassword", balancePassword), Pair("token", token))

        // Without a live context, the request is never sent and no waiting layer is shown.
        val context = obtainContext() ?: return
        WaitingLayerUtils.waitingShow(context)
        val params = RequestParams()
        for (pair in pairs)
            params.put(pair.first, pair.second)

        HttpUtil.post(REQUEST_HOST + url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, content: String?) {
                super.onSuccess(statusCode, content)
                // An empty body is treated as a missing-data error.
                if (content.isNullOrEmpty()) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_null), true)
                    return
                }
                Log.e(url, content)
                // The raw body is cached before it is parsed, so error bodies are cached too.
                cacheAPI(url, content)
                // A body that is not JSON (an error page) parses to no model: the data error below.
                val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                if (model == null) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_data_error) + content, true)
                    return
                }
                //登录失效
                if (model.code == 401) {
                    // The callback arrives after the request, so the context is checked again
                    // before acting on the activity.
                    if (obtainContext() == null)
                        return
                    onRequestFailedLoading(url, model.msg, true, model.code)
                    onTokenLose()
                    return
                }
                if (model.code == 500) {
                    if (obtainContext() == null)
                        return
                    // This branch dismisses the waiting layer itself and passes -1 rather than the
                    // model's code.
                    WaitingLayerUtils.waitingDismiss()
                    on500Error(url, model.msg, -1)
                    return
                }
                // Any other nonzero code is reported with the server's message.
                if (model.code != 0) {
                    onRequestFailedLoading(url, model.msg, true, model.code)
                    return
                }
                // Code 0 means success: the server message is shown and the screen closes.
                if (obtainContext() == null)
                    return
                WaitingLayerUtils.waitingDismiss()
                showMsg(model.msg)
                finish()
            }

            override fun onFailure(error: Throwable, content: String?) {
                super.onFailure(error, content)
                // Separates a missing connection from a server that gave no usable response.
                if (!NetworkHelper.isNetworkAvailable(context)) {
                    onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_no_network), true)
                    return
                }
                onRequestFailedLoading(url, context.getString(com.quaritix.reslib.R.string.str_server_no_response), true)
            }
        })
    }
}
