// Stand-in for Tencent IM SDK 4.x (classic TIMManager API): the IM service is a host that is not rebuilt here.
// Login state, conversations and messages are kept in memory per logged-in user; the "host side" section
// below is what the IM server would push to this client, for tests to drive.
package com.tencent.imsdk

import android.os.Handler
import android.os.Looper
import com.tencent.qcloud.tim.uikit.TUIKit

class TIMManager private constructor() {
    private var mLoginUser = ""
    private val mMessageListeners = ArrayList<TIMMessageListener>()
    private val mConversations = HashMap<String, ArrayList<TIMConversation>>()
    var offlinePushSettings: TIMOfflinePushSettings? = null
        private set
    var offlinePushToken: TIMOfflinePushToken? = null
        private set

    /** The logged-in user id, "" when nobody is logged in. */
    val loginUser: String
        get() = mLoginUser

    fun login(identifier: String, userSig: String, callback: TIMCallBack) {
        post {
            if (identifier.isEmpty() || userSig.isEmpty()) {
                callback.onError(ERR_INVALID_PARAMETERS, "identifier or userSig is empty")
            } else if (userSig in rejectedSigs) {
                callback.onError(ERR_USER_SIG_EXPIRED, "userSig expired")
            } else {
                mLoginUser = identifier
                callback.onSuccess()
            }
        }
    }

    fun logout(callback: TIMCallBack?) {
        post {
            mLoginUser = ""
            callback?.onSuccess()
        }
    }

    fun addMessageListener(listener: TIMMessageListener) {
        mMessageListeners.add(listener)
    }

    fun removeMessageListener(listener: TIMMessageListener) {
        mMessageListeners.remove(listener)
    }

    fun setOfflinePushSettings(settings: TIMOfflinePushSettings) {
        offlinePushSettings = settings
    }

    fun setOfflinePushToken(token: TIMOfflinePushToken, callback: TIMCallBack?) {
        offlinePushToken = token
        post { callback?.onSuccess() }
    }

    /** The logged-in user's conversations (a copy), empty when logged out. */
    fun getConversationList(): MutableList<TIMConversation> =
        if (mLoginUser.isEmpty()) ArrayList() else ArrayList(mConversations[mLoginUser] ?: emptyList<TIMConversation>())

    /** The conversation with [peer], created on first use as the SDK does; null when logged out. */
    fun getConversation(type: TIMConversationType, peer: String): TIMConversation? {
        if (mLoginUser.isEmpty()) {
            return null
        }
        val list = mConversations.getOrPut(mLoginUser) { ArrayList() }
        return list.find { it.type == type && it.peer == peer } ?: TIMConversation(type, peer).also { list.add(it) }
    }

    fun deleteConversation(type: TIMConversationType, peer: String): Boolean =
        mConversations[mLoginUser]?.removeAll { it.type == type && it.peer == peer } ?: false

    // callbacks come later on the main thread, as from the server
    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    internal fun notifyRefresh() {
        TUIKit.notifyRefreshConversation(getConversationList())
    }

    // ---- host side (stand-in only): what the IM server pushes to this client; tests drive these ----

    /** UserSigs the IM server refuses at login, as expired. */
    val rejectedSigs = HashSet<String>()

    /** A message from [peer] arrives for the logged-in user: stored, given to the message listeners, conversations refreshed. */
    fun receiveMessage(type: TIMConversationType, peer: String, text: String) {
        val conversation = getConversation(type, peer) ?: return
        val msg = TIMMessage(peer, text, false)
        conversation.addMessage(msg)
        conversation.mUnread++
        for (listener in ArrayList(mMessageListeners)) {
            // a listener that returns true consumes the messages
            if (listener.onNewMessages(mutableListOf(msg))) {
                break
            }
        }
        notifyRefresh()
    }

    /** The account signed in on another device: this client is logged out and told so. */
    fun forceOffline() {
        mLoginUser = ""
        TUIKit.notifyForceOffline()
    }

    /** Forgets everything, as a new process would start (Robolectric keeps static state between tests). */
    fun reset() {
        mLoginUser = ""
        mMessageListeners.clear()
        mConversations.clear()
        offlinePushSettings = null
        offlinePushToken = null
        rejectedSigs.clear()
        TUIKit.reset()
    }

    companion object {
        /** The SDK's code for an invalid parameter. */
        const val ERR_INVALID_PARAMETERS = 6017
        /** The SDK's code for an expired or invalid UserSig. */
        const val ERR_USER_SIG_EXPIRED = 6206
        private val sInstance = TIMManager()

        @JvmStatic
        fun getInstance(): TIMManager = sInstance
    }
}
