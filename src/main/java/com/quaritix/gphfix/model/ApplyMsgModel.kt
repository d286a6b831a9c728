/*
 * Holds a response code, message and review status, each mutable with a default.
 */
package com.quaritix.gphfix.model

class ApplyMsgModel(
        var code: Int = -1,
        var msg: String = "null",
        var status: Int = 3 //审核状态
)
