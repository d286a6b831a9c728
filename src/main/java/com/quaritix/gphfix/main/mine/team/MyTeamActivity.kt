/*
 * Shows the team screen: two tabs, each holding a MyTeamFragment for level 1 or level 2, a
 * toolbar, an optional invitation text from the Intent, and three commission figures fetched from
 * queryMasterCommission. onCreate builds the views and then calls requestTeamAPI once. The
 * response handler checks the reply in a fixed order: empty body, body that parses to no model,
 * 401, 500, other non-zero codes. Only on code 0 does it write the figures. Transport failures are
 * reported with a message chosen by whether the device has a network.
 */
package com.quaritix.gphfix.main.mine.team

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.gphfix.adapter.FrgmPagerAdapter
import com.quaritix.gphfix.login.AccountHelper
import com.quaritix.gphfix.main.mine.team.fragment.MyTeamFragment
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import org.jetbrains.anko.sdk27.coroutines.onClick

class MyTeamActivity: BaseActivity() {

    /**
     * Builds the screen in order: the layout comes first because every findViewById below needs
     * it, then the status bar, pager and toolbar, and the request comes last so its handler finds
     * the text views in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_team)
        //设置沉浸式状态栏
        StatusBarUtil.setImgTransparent(this)
        //修改状态栏颜色
        StatusBarColorUtils.setStatusBarLightMode(window)

        //设置TabLayout的联动的ViewPager
        val vpPager = findViewById<ViewPager>(R.id.vp_pager)
        //需要展示的title
        val titles = arrayOf("一级团队", "二级团队")
        //Fragment的实例化，通过传参来区分不同的标识，不过必须得有一个int类型的标识
        val fragments = arrayOf<Fragment>(
                MyTeamFragment.newInstance(1),
                MyTeamFragment.newInstance(2)
        )
        //填充数据
        vpPager.adapter = FrgmPagerAdapter(supportFragmentManager, titles, fragments)
        //默认预加载的页面数量为1，设置的是非有效值的时候会设置为默认值
        vpPager.offscreenPageLimit = fragments.size
        //设置TabLayout的联动的ViewPager
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.vp_pager))

        // The safe calls let a layout without these toolbar views skip them instead of failing;
        // the back arrow only closes the screen.
        findViewById<ImageView>(R.id.iv_tool_bar_back)?.onClick {
            finish()
        }
        findViewById<View>(R.id.v_tool_bar_line)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_tool_bar_title)?.text = "我的团队"

        // The invitation extra is optional: when it is absent or empty, tv_team_wait keeps the
        // text the layout gives it.
        val invitation = intent.getStringExtra("invitation")
        if(!TextUtils.isEmpty(invitation)){
            findViewById<TextView>(R.id.tv_team_wait).text = invitation
        }

        requestTeamAPI()
    }


    /**
     * Fetches the user's commission totals and fills three text views; it runs once from onCreate,
     * and nothing in this class repeats it.
     */
    private fun requestTeamAPI() {
        //查询团队佣金
        val firstPair = Pair("token", AccountHelper.getToken(this))
        // Only the token is sent; HttpUtil.get carries these pairs as query parameters of the GET
        // request.
        val pairs = arrayOf(firstPair)
        //本接口不显示等待页面
        val isLoading = false

        // Nothing is sent when obtainContext returns null; otherwise its value, it, supplies the
        // strings and the network check in both callbacks.
        obtainContext()?.let {
            val requestParams = RequestParams()
            //将提交的参数拼接添加
            pairs.forEach {
                requestParams.put(it.first, it.second)
            }
            HttpUtil.get("${REQUEST_HOST}/installmasterinvitation/queryMasterCommission", requestParams,
                    object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, response: String?) {
                            super.onSuccess(statusCode, response)
                            when {
                                (response.isNullOrEmpty()) -> {//请求处理返回的内容消息为空的时候，可能是该接口存在异常，或者接口不需要返回消息处理
                                    onRequestFailedLoading("/installmasterinvitation/queryMasterCommission", it.getString(R.string.str_data_null), isLoading)
                                }
                                else -> {//当接口正确返回的时候，需要处理返回的消息
                                    // The whole body is logged at error level under the endpoint
                                    // path before it is cached.
                                    Log.e("/installmasterinvitation/queryMasterCommission", response!!)
                                    //写入本地缓存
                                    cacheAPI("/installmasterinvitation/queryMasterCommission", response)

                                    // The same body is parsed twice: ResponseModel drives the code
                                    // and msg checks, and MyTeamBean carries the figures. The
                                    // checks run in this order: null, 401, 500, any other non-zero
                                    // code, then success.
                                    // A body that is not JSON (an error page) parses to no model: the data error below.
                                    val responseModel: ResponseModel? = try { Gson().fromJson(response, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                                    // lazy delays the second parse until the success branch first
                                    // reads myTeamBean, so error replies are parsed only once.
                                    val myTeamBean by lazy { Gson().fromJson(response, MyTeamBean::class.java) }
                                    when {
                                        (responseModel == null) -> {//当返回的消息转化为的Model为空时，是由于出现了异常导致的
                                            onRequestFailedLoading("/installmasterinvitation/queryMasterCommission", it.getString(R.string.str_data_error) + response, isLoading)
                                        }
                                        (responseModel.code == 401) -> {//当返回的消息的Model的code码为NEED_AUTH时，是由于session过期或者过时导致的
                                            // When obtainContext returns null by the time the
                                            // reply arrives, onSuccess returns without reporting
                                            // the 401 or calling onTokenLose.
                                            obtainContext() ?: return
                                            onRequestFailedLoading("/installmasterinvitation/queryMasterCommission", responseModel.msg, false, responseModel.code)
                                            onTokenLose()
                                        }
                                        (responseModel.code == 500) -> {
                                            obtainContext() ?: return
                                            //关闭等待页面
                                            if (isLoading) {
                                                WaitingLayerUtils.waitingDismiss()
                                            }
                                            // Unlike the other errors this goes to on500Error,
                                            // with -1 passed in place of the 500 code.
                                            on500Error("/installmasterinvitation/queryMasterCommission", responseModel.msg, -1)
                                        }
                                        (responseModel.code != 0) -> {
                                            // Any other non-zero code, for example 3, lands here
                                            // and is reported with the server's own msg and code.
                                            onRequestFailedLoading("/installmasterinvitation/queryMasterCommission", responseModel.msg, false, responseModel.code)
                                        }
                                        else -> {
                                            obtainContext() ?: return
                                            //关闭等待页面
                                            if (isLoading) {
                                                WaitingLayerUtils.waitingDismiss()
                                            }
                                            // The code is checked again, this time from
                                            // MyTeamBean; each figure is shown through toString,
                                            // with today's commission in tv_team_free, this
                                            // month's in tv_team_used and the total in
                                            // tv_team_total.
                                            if(myTeamBean.code == 0){
                                                findViewById<TextView>(R.id.tv_team_free).text = myTeamBean.data.todayCommission.toString()
                                                findViewById<TextView>(R.id.tv_team_used).text = myTeamBean.data.currentMonthCommission.toString()
                                                findViewById<TextView>(R.id.tv_team_total).text = myTeamBean.data.totalCommission.toString()
                                            }
                                        }
                                    }
                                }
                            }

                        }

                        // Called when the request fails without a body to handle; the message
                        // depends only on whether the device has a network at that moment, not on
                        // the throwable.
                        override fun onFailure(throwable: Throwable, content: String?) {
                            super.onFailure(throwable, content)
                            Log.e("onFailure", content ?: "")
                            if (!NetworkHelper.isNetworkAvailable(it)) {
                                onRequestFailedLoading("/installmasterinvitation/queryMasterCommission", it.getString(R.string.str_no_network), isLoading)
                            } else {
                                onRequestFailedLoading("/installmasterinvitation/queryMasterCommission", it.getString(R.string.str_server_no_response), isLoading)
                            }
                        }
                    }
            )
        }
    }
}
