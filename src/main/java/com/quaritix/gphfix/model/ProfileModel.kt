/*
 * Flat mutable profile record; every field has a default, so an instance can start empty.
 */
package com.quaritix.gphfix.model

/**
 * Province, city and area each pair a name with an AdCode field; skills and picUrls default to
 * null, not empty arrays.
 */
class ProfileModel(
    var name: String = "",
    var number: String = "",
    var phone: String = "",
    var province: String = "",
    var provinceAdCode: String = "",
    var city: String = "",
    var cityAdCode: String = "",
    var area: String = "",
    var areaAdCode: String = "",
    var address: String = "",
    var age: Int = 0,
    var type: String = "",
    var idCardImg: String = "",
    var idCardImgBack: String = "",
    var idCardImgHand: String = "",
    var workType: String = "",
    var skills: Array<String>? = null,
    var picUrls: Array<String>? = null,
    var password: String = "",
    var confirmPassword: String = ""
)
