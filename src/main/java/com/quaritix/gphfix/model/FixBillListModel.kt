/*
 * Pairs a status code and message with a nullable BillDetailModel array.
 */
package com.quaritix.gphfix.model

class FixBillListModel(
    var code: Int = -1,
    var msg: String = "null",
    var data: Array<BillDetailModel>? = null
)
