/*
 * Holds a response code, a message and an optional nested record of balance amounts.
 */
package com.quaritix.gphfix.model

class BalanceModel(
        var code: Int = -1,
        var msg: String = "null",
        var data: Data? = null
) {
    /**
     * Every amount defaults to 0.0, so a missing value reads as zero.
     */
    class Data(
            var accumulatedIncome: Double = 0.0,
            var withdrawableAmount: Double = 0.0,
            var withdrawalsAmount: Double = 0.0,
            var unsettledAmount: Double = 0.0
    )
}
