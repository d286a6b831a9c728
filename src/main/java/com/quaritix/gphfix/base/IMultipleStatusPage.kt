/*
 * Callbacks a page implements to report load success, failure and refresh.
 */
package com.quaritix.gphfix.base

interface IMultipleStatusPage {
    fun pageLoadSucceed()

    fun pageLoadFailed(errorMsg: String?)

    fun refreshPage()
}
