/*
 * String keys shared by the IM code; CHAT_INFO names the intent extra that carries a ChatInfo from
 * the conversation list to IMChatActivity.
 */
package com.quaritix.gphfix.im

object Constants {
    const val KEY_USER_ID = "userId"
    const val KEY_MART_ID = "martId"
    const val KEY_REPORT_USER_ID = "report_userId"

    val USERINFO = "userInfo";
    val PWD = "password";
    val ROOM = "room";
    val AUTO_LOGIN = "auto_login";
    val LOGOUT = "logout";
    val ICON_URL = "icon_url";
    val CHAT_INFO = "chatInfo"

    const val IM_ACCOUNT = "imAccount"
    const val IM_NICK_NAME = "imNickName"
    const val IM_SIG = "imSig"
    const val IM_LOG = "imLog"
}
