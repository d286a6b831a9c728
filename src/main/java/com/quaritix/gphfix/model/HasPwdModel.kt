/*
 * Reply whose data is a boolean flag, false unless set otherwise.
 */
package com.quaritix.gphfix.model

class HasPwdModel(
    var code: Int = -1,
    var msg: String = "null",
    var data: Boolean = false
)
