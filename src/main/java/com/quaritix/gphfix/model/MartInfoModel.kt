/*
 * Reply with a nullable data record holding an ID, signature, name and log string.
 */
package com.quaritix.gphfix.model

class MartInfoModel(
    var code: Int = -1,
    var msg: String = "null",
    var data: Data? = null
) {
    class Data(
        var martUserID: String = "",
        var martUserSig: String = "",
        var martName: String = "",
        var log: String = ""
    )
}
