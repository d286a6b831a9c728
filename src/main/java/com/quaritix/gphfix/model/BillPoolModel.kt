/*
 * Holds a response code, a message, today's order count and an optional array of order details.
 */
package com.quaritix.gphfix.model

class BillPoolModel(
        var code: Int = -1,
        var msg: String = "null",
        var todayOrderNum: Int = 0,             //今日订单数量
        var data: Array<BillDetailModel>? = null
)
