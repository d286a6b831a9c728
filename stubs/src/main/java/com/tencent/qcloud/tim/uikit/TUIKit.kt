// Stand-in for Tencent TUIKit 4.x (the UI kit over the IM SDK; see com.tencent.imsdk.TIMManager, also a stand-in):
// the IM service is a host that is not rebuilt here.
package com.tencent.qcloud.tim.uikit

import android.content.Context
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMManager
import com.tencent.qcloud.tim.uikit.base.IMEventListener
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs

object TUIKit {
    private var mConfigs = TUIKitConfigs()
    private val mIMEventListeners = ArrayList<IMEventListener>()
    var appContext: Context? = null
        private set
    var sdkAppId = 0
        private set

    @JvmStatic
    fun getConfigs(): TUIKitConfigs = mConfigs

    @JvmStatic
    fun init(context: Context, sdkAppId: Int, configs: TUIKitConfigs) {
        appContext = context.applicationContext
        this.sdkAppId = sdkAppId
        mConfigs = configs
    }

    @JvmStatic
    fun login(userId: String, userSig: String, callback: IUIKitCallBack) {
        TIMManager.getInstance().login(userId, userSig, object : TIMCallBack {
            override fun onError(code: Int, desc: String) {
                callback.onError("TUIKit", code, desc)
            }

            override fun onSuccess() {
                callback.onSuccess(null)
            }
        })
    }

    /** Back to not initialised; the event listeners stay, as the app registers them once per process. */
    @JvmStatic
    fun unInit() {
        appContext = null
        sdkAppId = 0
    }

    @JvmStatic
    fun addIMEventListener(listener: IMEventListener) {
        if (!mIMEventListeners.contains(listener)) {
            mIMEventListeners.add(listener)
        }
    }

    @JvmStatic
    fun removeIMEventListener(listener: IMEventListener) {
        mIMEventListeners.remove(listener)
    }

    internal fun notifyForceOffline() {
        for (listener in ArrayList(mIMEventListeners)) {
            listener.onForceOffline()
        }
    }

    internal fun notifyRefreshConversation(conversations: MutableList<TIMConversation>) {
        for (listener in ArrayList(mIMEventListeners)) {
            listener.onRefreshConversation(ArrayList(conversations))
        }
    }

    internal fun reset() {
        unInit()
        mConfigs = TUIKitConfigs()
        mIMEventListeners.clear()
    }
}
