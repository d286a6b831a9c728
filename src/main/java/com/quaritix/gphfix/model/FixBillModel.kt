/*
 * Pairs a status code and message with a single nullable BillDetailModel.
 */
package com.quaritix.gphfix.model

class FixBillModel(
    var code: Int = -1,
    var msg: String = "",
    var data: BillDetailModel? = null
)
