/*
 * Formats a Double with DecimalFormat to a fixed 0, 1, 2, 4 or 6 decimal places; the "0" before
 * the point keeps a leading digit, so D2String(0.5) gives "0.50".
 */
package com.quaritix.gphfix.utils

import java.text.DecimalFormat

object DoubleHelper {
    //保留0位小数
    fun DString(double: Double): String = DecimalFormat("######0").format(double).toString()
    //保留1位小数
    fun D1String(double: Double): String = DecimalFormat("######0.0").format(double).toString()
    //保留2位小数
    fun D2String(double: Double): String = DecimalFormat("######0.00").format(double).toString()
    //保留4位小数
    fun D4String(double: Double): String = DecimalFormat("######0.0000").format(double).toString()
    //保留6位小数
    fun D6String(double: Double): String = DecimalFormat("######0.000000").format(double).toString()
}
