/*
 * Shows a web page in a WebView, with the URL and header title taken from the launching Intent,
 * and on the invitation page lets the user share an invite link. init reads the extras and loads
 * the page. When the title is "邀请有礼", it also posts the token to fetch the user's invitation code
 * and name into invitationCode and masterName. The page asks to share by writing "inviteInstaller"
 * to the console. onConsoleMessage then builds shareurl from those two fields and opens a bottom
 * dialog whose buttons call share with a number from 1 to 5. A link is offered only if the query
 * has stored a code before that console message arrives.
 */
package com.quaritix.gphfix.login

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.tencent.qzone.QZone
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments

import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.R
import com.quaritix.reslib.data.HttpUtil
import com.quaritix.reslib.data.api.REQUEST_HOST
import com.quaritix.reslib.data.api.cacheAPI
import com.quaritix.reslib.data.api.onRequestFailedLoading
import com.quaritix.reslib.utils.StatusBarColorUtils
import com.quaritix.reslib.utils.StatusBarUtil
import com.quaritix.gphfix.main.mine.team.MyTeamBean
import com.quaritix.reslib.data.model.ResponseModel
import com.quaritix.reslib.utils.NetworkHelper
import com.quaritix.reslib.utils.WaitingLayerUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.shehuan.nicedialog.BaseNiceDialog
import com.shehuan.nicedialog.NiceDialog
import com.shehuan.nicedialog.ViewConvertListener
import com.shehuan.nicedialog.ViewHolder
import kotlinx.android.synthetic.main.web_activity.*
import java.net.URLEncoder

class WebActivity : BaseActivity() {
    /**
     * 静态变量
     */
    companion object {
        /**
         * Intent extra key for the page URL, read by getIntentData; callers put the address under
         * it.
         */
        const val AGREEMENT_URL = "com.quaritix.gph.main.mine.activity.WebActivity.agreement_url"
        /**
         * Intent extra key for the header title; the title also decides whether the invitation
         * query runs.
         */
        const val AGREEMENT_TITLE = "com.quaritix.gph.main.mine.activity.WebActivity.agreement_title"
    }
    /**
     * Stays null until the invitation query succeeds with bean.code 0; while it is null or empty,
     * the share request from the page is ignored.
     */
    var invitationCode:String?=null
    var masterName:String?=null
    /**
     * Built in onConsoleMessage and read by share for every platform, so it must be set before the
     * dialog opens.
     */
    private var shareurl:String?=null;
    private var url   = ""
    /**
     * Default title, restored by getIntentData whenever the extra is missing or empty.
     */
    private var title = "入驻协议"
    /**
     * Fixed title, text and image shared to every platform; they do not change with the page.
     */
    private var shareTitle = "邀请新人有大礼，接单更有红包送~~"
    private var shareContent = "我在广告安装平台线上就能接单，现金结算，方便快捷。邀请工友还可赚佣金，赶快加入吧！"
    private var imageUrl = "https://img.example/1024%20%201024.png"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_activity)
        StatusBarUtil.setImgTransparent(this)
        //设置状态栏字体为黑色
        StatusBarColorUtils.setStatusBarLightMode(this.window)
        init()
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // The header and the page follow the new url and title.
        getIntentData(intent)
        // The invitation query is not repeated here, so invitationCode and masterName keep the
        // values from the first launch.
        tv_web_title.text = title
        webview_protocol.loadUrl(url)
    }

    /**
     * 获取数据
     */
    private fun getIntentData(intent: Intent) {
        // Missing extras become empty strings, so the checks below work on non-null values.
        url   = intent.getStringExtra(AGREEMENT_URL) ?: ""
        title = intent.getStringExtra(AGREEMENT_TITLE) ?: ""
        if (url.isEmpty()) {
            // finish() does not return from this method, so the title default below still applies
            // and the caller goes on to load the empty url.
            finish()
        }

        if (title.isEmpty()) {
            title = "入驻协议"
        }
    }
    /**
     * 初始化
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun init() {
        // Fills url and title from the launching intent; the title check and loadUrl below depend
        // on them.
        getIntentData(intent)

        tv_web_title.text = title
        // Only an exact title match starts the invitation query; for any other title
        // invitationCode stays null and sharing never opens.
        if(title =="邀请有礼"){
            requestQueryMasterInvitationDataTeamAPI()
        }


        // Settings are applied before the first loadUrl, so the page loads with JavaScript and DOM
        // storage on; the page needs JavaScript to send its console messages.
        with(webview_protocol.settings) {
            //将图片调整到适合WebView的大小
            useWideViewPort=true
            //缩放至屏幕的大小
            loadWithOverviewMode=true;
            domStorageEnabled=true
            defaultTextEncodingName="UTF-8";//设置默认为utf-8
            allowContentAccess=true
            allowFileAccess = true
            // With both file-URL flags off, pages loaded from file URLs cannot read other files or
            // reach other origins.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mediaPlaybackRequiresUserGesture = false
            javaScriptEnabled = true
            setSupportZoom(true)
            javaScriptCanOpenWindowsAutomatically = true;
        }
        webview_protocol.loadUrl(url)
        webview_protocol.loadUrl("javascript:backtoAndro()")
        // Exposes a JsObject to page scripts under the global name "console.log"; its only exposed
        // method is toString, which returns that same name.
        webview_protocol.addJavascriptInterface(JsObject(),"console.log");
        webview_protocol.setWebChromeClient(object : WebChromeClient(){

            // Returning false leaves the alert to the WebView's default handling after logging it.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {

                Log.e("websviewsss",  view.toString()+":"+url+":"+message+":"+result)


                return false
            }

            // Every console message is logged as JSON and returns true, marking it handled; only
            // the exact text "inviteInstaller" triggers sharing.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {

                Log.e("websviewsss1",Gson().toJson(consoleMessage))

                if(consoleMessage.message().toString().equals("inviteInstaller")){
                    // An empty or null code means the invitation query has not succeeded yet; the
                    // message is consumed without opening the dialog.
                    if(TextUtils.isEmpty(invitationCode)){
                        return  true
                    }else {
                        // masterName and invitationCode go into the query URL-encoded. For example,
                        // name "张 三" and code "AB12" give ...invitegg.html?name=%E5%BC%A0+%E4%B8%89&invitationCode=AB12.
                        shareurl="http://m.example/invitegg.html?name="+URLEncoder.encode(masterName.toString(), "UTF-8")+"&invitationCode="+URLEncoder.encode(invitationCode, "UTF-8")
                        shareDialog()
                    }
                }
                return true
            }

        })
        iv_person_back.setOnClickListener {
            finish()
        }
    }
    /**
     * Bottom sheet built from share_layout with the background dimmed to 0.3. The buttons map to
     * share codes: wechat is 1, ll_wxquan is 2, ll_weibo is 3, ll_qq is 4 and ll_qqzone is 5.
     * share dismisses the dialog itself, and cancel_share dismisses it directly.
     */
    private fun shareDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.share_layout)//自定义布局
                .setConvertListener(object : ViewConvertListener() {
                    override fun convertView(holder: ViewHolder, dialog: BaseNiceDialog) {
                        holder.setOnClickListener(R.id.wechat, object: View.OnClickListener {
                            override fun onClick(view: View?) {
                                share(1, dialog)
                            }
                        })

                        //分享到微信圈
                        holder.setOnClickListener(R.id.ll_wxquan, object: View.OnClickListener {
                            override fun onClick(view: View?) {
                                share(2, dialog)
                            }
                        })
                        //分享到微博
                        holder.setOnClickListener(R.id.ll_weibo, object: View.OnClickListener {
                            override fun onClick(view: View?) {
                                share(3, dialog)
                            }
                        })
                        //分享QQ
                        holder.setOnClickListener(R.id.ll_qq, object: View.OnClickListener {
                            override fun onClick(view: View?) {
                                share(4, dialog)
                            }
                        })
                        //分享到qq空间
                        holder.setOnClickListener(R.id.ll_qqzone, object: View.OnClickListener {
                            override fun onClick(view: View?) {
                                share(5, dialog)
                            }
                        })
                        //取消对话框
                        holder.setOnClickListener(R.id.cancel_share, object: View.OnClickListener {
                            override fun onClick(view: View?) {
                                dialog.dismiss()
                            }
                        })
                    }
                })
                .setDimAmount(0.3f) //调节灰色背景透明度[0-1]
                .setShowBottom(true)     //是否在底部显示dialog
                .show(supportFragmentManager)
    }

    class JsObject{
        @JavascriptInterface
        override  fun toString(): String {
            return "console.log"
        }

    }
    /**
     * type selects the platform. WeChat (1) and Moments (2) send a web-page card with the link in
     * setUrl, while QQ (4) and QZone (5) carry it in setTitleUrl and setSiteUrl. All share the
     * same text, title and image.
     */
    fun share(type: Int, dialog: BaseNiceDialog){
        when(type){
            1->{
                val  sp = Platform.ShareParams()
                sp.setText(shareContent);
                sp.setTitle(shareTitle)

                sp.setUrl(shareurl)

                sp.setImageUrl(imageUrl)
                sp.setShareType(Platform.SHARE_WEBPAGE)
                val wechat = ShareSDK.getPlatform(Wechat.NAME)
                // Only the WeChat share gets a listener here; it logs errors and cancellations.
                wechat.setPlatformActionListener(object : PlatformActionListener {
                    override fun onError(platform: Platform, action: Int, throwable: Throwable) {
                        Log.e("weixin",Gson().toJson(throwable.message))
                    }

                    override fun onCancel(platform: Platform, action: Int) {
                        Log.e("weixin",Gson().toJson(platform))
                    }

                    override fun onComplete(platform: Platform, action: Int, hashMap: HashMap<String, Any>) {


                    }

                })
                wechat.share(sp)

            }
            2->{
                val sp = Platform.ShareParams()
                sp.setText(shareContent)
                sp.setTitle(shareTitle)

                sp.setUrl(shareurl)
                sp.setImageUrl(imageUrl)
                sp.setShareType(Platform.SHARE_WEBPAGE)
                val wechatmoment = ShareSDK.getPlatform(WechatMoments.NAME)

                wechatmoment.share(sp)
            }
            3->{

            }
            4->{

                val sp = Platform.ShareParams()
                sp.setText(shareContent)
                sp.setTitle(shareTitle)

                sp.setSiteUrl(shareurl)
                sp.setTitleUrl(shareurl)

                sp.setImageUrl(imageUrl)
                val qq = ShareSDK.getPlatform(QQ.NAME)

                qq.share(sp)
            }
            5->{
                val sp = Platform.ShareParams()
                sp.setText(shareContent)
                sp.setTitle(shareTitle)

                sp.setSiteUrl(shareurl)
                sp.setTitleUrl(shareurl)

                sp.setImageUrl(imageUrl)
                val qq = ShareSDK.getPlatform(QZone.NAME)

                qq.share(sp)
            }
        }
        // Runs after the when block for any type value, so the dialog closes once the share call
        // returns.
        dialog.dismiss()
    }
    /**
     * 查询师傅邀请数据
     */
    private fun requestQueryMasterInvitationDataTeamAPI() {
        // The token is the only request parameter.
        val params = arrayOf(
                "token" to AccountHelper.getToken(this)
        )
        // The request is sent only when obtainContext returns non-null; otherwise nothing happens.
        obtainContext()?.run {

            val apiUrl = "/installmasterinvitation/getInvitationCode"

            // Passed to the failure helper and guards waitingDismiss; nothing in this request sets
            // it to true.
            var isLoading = false

            val requestParams = RequestParams()
            params.forEach {
                requestParams.put(it.first, it.second)
            }
            // The post is asynchronous; invitationCode and masterName are set later in onSuccess,
            // not when this method returns.
            HttpUtil.post(REQUEST_HOST + apiUrl,
                    requestParams, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, content: String?) {
                    super.onSuccess(statusCode, content)
                    // An empty body counts as a failure and is reported with the data-null
                    // message.
                    if (content.isNullOrEmpty()) {
                        onRequestFailedLoading(apiUrl, getString(R.string.str_data_null), isLoading)
                        return
                    }

                    Log.e(apiUrl, content)
                    // 缓存
                    cacheAPI(apiUrl, content)

                    // The same body is parsed twice: as ResponseModel for the status code, and as
                    // MyTeamBean for the invitation fields.
                    // A body that is not JSON (an error page) parses to no model: the data error below.
                    val model = try { Gson().fromJson(content, ResponseModel::class.java) } catch (e: JsonParseException) { null }
                    // Lazy, so MyTeamBean is parsed only when control passes every code check
                    // below; error responses never parse it.
                    val bean by lazy { Gson().fromJson(content, MyTeamBean::class.java) }
                    if (model == null) {
                        onRequestFailedLoading(apiUrl, getString(R.string.str_data_error) + content, isLoading)
                        return
                    }
                    // Code 401 reports the message first and then calls onTokenLose.
                    if (model.code == 401) {
                        // Stops without reporting if the activity no longer gives a context.
                        this@WebActivity.obtainContext() ?: return
                        onRequestFailedLoading(apiUrl, model.msg, isLoading, model.code)
                        onTokenLose()
                        return
                    }

                    // Code 500 goes to on500Error with -1 rather than the response's code.
                    if (model.code == 500) {
                        this@WebActivity.obtainContext() ?: return

                        if (isLoading) {
                            WaitingLayerUtils.waitingDismiss()
                        }

                        on500Error(apiUrl, model.msg, -1)

                        return
                    }

                    // Any other nonzero code is reported with the server's message and code.
                    if (model.code != 0) {
                        onRequestFailedLoading(apiUrl, model.msg, isLoading, model.code)
                        return
                    }

                    this@WebActivity.obtainContext() ?: return
                    if (isLoading) {
                        WaitingLayerUtils.waitingDismiss()
                    }


                    // Fields are stored only when bean.code is 0; otherwise they keep their
                    // earlier values and sharing stays off.
                    if (bean.code == 0) {
                        invitationCode=bean.invitationCode
                        masterName=bean.masterName
                    }
                }

                override fun onFailure(error: Throwable, content: String?) {
                    super.onFailure(error, content)

                    // The message depends on connectivity: no-network if none is available,
                    // otherwise server-no-response.
                    if (!NetworkHelper.isNetworkAvailable(this@run)) {
                        onRequestFailedLoading(apiUrl, getString(R.string.str_no_network), isLoading)
                    } else {
                        onRequestFailedLoading(apiUrl, getString(R.string.str_server_no_response), isLoading)
                    }
                }
            })
        }
    }
}
