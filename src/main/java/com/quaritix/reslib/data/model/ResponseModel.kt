/*
 * Plain holder for a response code and message; code defaults to -1.
 */
package com.quaritix.reslib.data.model

class ResponseModel(var code: Int = -1, var msg: String = "null")
