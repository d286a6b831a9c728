/*
 * Mutable holder for a status code, message, unread count and an optional array of message
 * entries.
 */
package com.quaritix.gphfix.model

class NotifyModel(
    var code: Int = -1,
    var msg: String = "null",
    var unReadNum: Int = 0,
    var data: Array<Data>? = null
) {
    /**
     * One message entry; isRead is kept as an Int, not a Boolean.
     */
    class Data(
        var installMessageDetailId: Int = 0,
        var name: String = "",
        var isRead: Int = 0,
        var platform: String = "",
        var tag: String = "",
        var title: String = "",
        var content: String = "",
        var createTime: String = "",
        var orderMessgeId: Int = 0,
    )
}
