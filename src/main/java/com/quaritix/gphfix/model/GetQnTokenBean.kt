/*
 * Holds a reply's code, message and nested token; the defaults are -1, "null" and an empty token.
 */
package com.quaritix.gphfix.model

class GetQnTokenBean(
    var code: Int = -1,
    var msg: String = "null",
    var data: Data = Data()
) {
    class Data(var token: String = "")
}
