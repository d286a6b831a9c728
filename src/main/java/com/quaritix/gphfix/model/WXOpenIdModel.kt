/*
 * Holds one openid string, empty by default.
 */
package com.quaritix.gphfix.model

class WXOpenIdModel(
    var openid: String = ""
)
