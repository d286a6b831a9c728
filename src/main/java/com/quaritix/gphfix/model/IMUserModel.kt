/*
 * Reply with a nullable ID, signature, nickname and picture record; its constructor takes msg
 * before code.
 */
package com.quaritix.gphfix.model

class IMUserModel(
    var msg: String = "null",
    var code: Int = -1,
    var data: Data? = null
) {
    class Data(
        var masterUserID: String = "",
        var masterUserSig: String = "",
        var nickName: String = "",
        var picImg: String = ""
    )
}
