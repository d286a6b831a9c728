/*
 * Reply whose data is an integer, 0 unless the caller sets it.
 */
package com.quaritix.gphfix.model

class IsBoundModel(
    var code: Int = -1,
    var msg: String = "null",
    var data: Int = 0
)
