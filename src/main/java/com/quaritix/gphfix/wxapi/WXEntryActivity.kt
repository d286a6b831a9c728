/*
 * Receives WeChat SDK callbacks. Each incoming intent goes to the WeChat API, which calls onResp.
 * A successful login response's code is exchanged over HTTP for an openid, which is saved under
 * "openId". The activity finishes on every outcome.
 */
package com.quaritix.gphfix.wxapi

import android.content.Intent
import android.os.Bundle
import com.quaritix.gphfix.BaseActivity
import com.quaritix.gphfix.model.WXOpenIdModel
import com.quaritix.reslib.data.api.requestWXGetAPI
import com.quaritix.reslib.utils.SharedPreferencesUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信授权回调：用返回的code换取openid，存入"openId"后关闭，由绑定页继续绑定
 */
class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWXIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that getIntent returns the latest callback.
        setIntent(intent)
        handleWXIntent(intent)
    }

    private fun handleWXIntent(intent: Intent) {
        WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Any other response type, a failed or cancelled auth, or null ends the screen without
        // making a request.
        if (resp !is SendAuth.Resp || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            justFinish()
            return
        }
        requestWXGetAPI<WXOpenIdModel>({ _, model ->
            SharedPreferencesUtils.setParam(this, "openId", model?.openid ?: "")
            justFinish()
        }, "appid" to "YOUR_WX_APP_ID", "secret" to "YOUR_WECHAT_APP_SECRET",
            "code" to resp.code, "grant_type" to "authorization_code")
    }

    /**
     * Failures also finish, so the screen closes after a failed exchange too.
     */
    override fun onRequestFailed(url: String, msg: String?, jsonCode: Int) {
        showMsg(msg)
        justFinish()
    }
}
