/*
 * Holds a reply carrying a status code, message, overall score and a nullable array of per-entry
 * ratings.
 */
package com.quaritix.gphfix.model

class CommentModel(
    var code: Int = -1,
    var msg: String = "null",
    var compositeScore: Int = -1,
    var data: Array<Data>? = null
) {
    /**
     * One rating entry; the three star fields default to -1, while type defaults to 0.
     */
    class Data(
        var id: String = "",
        var constructionSpeedStar: Int = -1,
        var projectQualityStar: Int = -1,
        var serviceAttitudeStar: Int = -1,
        var type: Int = 0,
        var projectDes: String = "",
        var projectName: String = "",
        var linkman: String = "",
        var contact: String = "",
        var content: String = "",
        var createTime: String = "",
        var orderNo: String = "",
        var userId: String = ""
    )
}
