/*
 * Callback contract for network responses: only obtainContext must be implemented, and the other
 * hooks default to no-ops or delegation.
 */
package com.quaritix.reslib.data.api

import android.content.Context

interface IResponseAPI {

    fun onRequestFailed(url: String, msg: String?, jsonCode: Int = -1) {}

    //账号异常，token失效
    fun onTokenLose() {}

    //服务器内部错误
    fun on500Error(url: String, msg: String?, jsonCode: Int) {
        onRequestFailed(url, msg, jsonCode)
    }

    //获取Context对象
    fun obtainContext(): Context?
}
