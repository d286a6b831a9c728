/*
 * Reply carrying phone, expire and token strings directly, without a data wrapper.
 */
package com.quaritix.gphfix.model

class LoginModel(
    var code: Int = -1,
    var msg: String = "null",
    var phone: String = "",
    var expire: String = "",
    var token: String = ""
)
