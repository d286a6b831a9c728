/*
 * Holds a time span split into days, hours, minutes and seconds.
 */
package com.quaritix.reslib.data.model

class DateModel(var d: Long = 0, var h: Long = 0, var m: Long = 0, var s: Long = 0)
