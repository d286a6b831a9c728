/*
 * Holds push-service business ids, app ids, keys and secrets for several vendors, plus one further
 * app id, in a single shared object.
 */
package com.quaritix.gphfix.im

object PrivateConstants {
    /**
     * This id, HW_PUSH_BUZID and HW_PUSH_APPID can be read anywhere but assigned only inside this
     * object.
     */
    var XM_PUSH_BUZID : Long = 7724
        private set
    val XM_PUSH_APPID = "YOUR_XM_PUSH_APPID"
    val XM_PUSH_APPKEY = "YOUR_XM_PUSH_APPKEY"
    val XM_PUSH_SECRET = "YOUR_XM_PUSH_SECRET"
    val MZ_PUSH_BUZID : Long = 0
    val MZ_PUSH_APPID = ""
    val MZ_PUSH_APPKEY = ""
    var HW_PUSH_BUZID : Long = 7725
        private set
    var HW_PUSH_APPID = "YOUR_HW_PUSH_APPID"
        private set
    val HW_PUSH_SECRET =
        "YOUR_HW_PUSH_SECRET"
    val VIVO_PUSH_BUZID : Long = 0
    val VIVO_PUSH_APPID = ""
    val VIVO_PUSH_APPKEY = ""
    val VIVO_PUSH_SECRET = ""
    val BUGLY_APPID = ""
}
