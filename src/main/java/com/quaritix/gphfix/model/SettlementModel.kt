/*
 * Holds a response code, message and optional array of entries pairing an order number, completion
 * time and price.
 */
package com.quaritix.gphfix.model

class SettlementModel(
    var msg: String = "null",
    var code: Int = -1,
    var data: Array<Data>? = null
) {
    class Data(
        var orderNo: String? = "",
        var completeTime: String? = "",
        var realPrice: Double = 0.00
    )
}
