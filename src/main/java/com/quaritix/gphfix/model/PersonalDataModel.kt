/*
 * Holds a status code, message and one optional profile record, which stays null until assigned.
 */
package com.quaritix.gphfix.model

class PersonalDataModel(
    var code: Int = -1,
    var msg: String = "null",
    var data: Data? = null
) {
    /**
     * Fields from workType onward are nullable and may hold null despite their empty or zero
     * defaults.
     */
    class Data(
        var picImg: String = "",
        var masterName: String = "",
        var phone: String = "",
        var openId: String = "",
        var alipayPayeeAccount: String = "",
        var workType: String? = "",
        var skill: String? = "",
        var type: String? = "",
        var workingYears: Int? = 0,
        var detailedAddress: String? = "",
        var contact: String? = "",
        var province: String? = "",
        var city: String? = "",
        var area: String? = "",
    )
}
