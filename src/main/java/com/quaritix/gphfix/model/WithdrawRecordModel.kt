/*
 * Holds a response code, message and read-only optional array of withdrawal records with amount,
 * status and creation time.
 */
package com.quaritix.gphfix.model

class WithdrawRecordModel(
    var code: Int = -1,
    var msg: String = "null",
    val data: Array<Data>? = null
) {
    class Data(
        var withdrawalsMoney: Double = 0.00,
        var status: Int = 0,
        var createTime: String = ""
    )
}
