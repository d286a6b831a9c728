/*
 * Mutable holder for a status code, message and an optional array of message categories.
 */
package com.quaritix.gphfix.model

class NotifyTypeModel(
        var code: Int = -1,
        var msg: String = "null",
        var data: Array<Data>? = null
) {
    /**
     * Each category carries its own unReadNum count.
     */
    class Data(
            var installMessageTypeId: Int = -1,
            var name: String = "",
            var icon: String = "",
            var defaultMsg: String = "",
            var status: Int = 0,
            var service: String = "",
            var unReadNum: Int = 0
    )
}
