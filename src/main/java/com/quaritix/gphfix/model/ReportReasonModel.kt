/*
 * Holds a response code, message and optional array of report reasons, each with a mutable
 * isChecked selection flag.
 */
package com.quaritix.gphfix.model

class ReportReasonModel(
    var code: Int = -1,
    var msg: String = "null",
    var data: Array<Data>? = null
) {
    class Data(
        var reportReasonId: Int,
        var name: String = "",
        var sort: Int,
        var status: Int,
        var createTime: String,
        var isChecked: Boolean = false
    )
}
