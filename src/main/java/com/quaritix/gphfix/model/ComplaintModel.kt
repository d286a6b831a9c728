/*
 * Holds a reply whose data is a nullable array of id-and-content entries.
 */
package com.quaritix.gphfix.model

class ComplaintModel(
    var code: Int = -1,
    var msg: String = "null",
    var data: Array<Data>? = null
) {
    class Data(
        var id: String = "",
        var content: String = ""
    )
}
