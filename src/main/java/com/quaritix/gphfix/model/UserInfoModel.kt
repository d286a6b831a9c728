/*
 * Holds a response code and message plus nullable user identity fields.
 */
package com.quaritix.gphfix.model

class UserInfoModel(
    var code: Int = -1,
    var msg: String = "null",
    var userSig: String? = "",
    var log: String? = "",
    var nickName: String? = "",
    var userId: String? = ""
)
