/*
 * Formats numbers for display and handles small string tasks. Numbers of 10000 or more are divided
 * by 10000 and written with one decimal plus a unit suffix, while smaller values pass through as
 * plain text. Other methods split comma-separated text, join arrays or lists, and mask the middle
 * of a string.
 */
package com.quaritix.reslib.utils

import java.text.DecimalFormat

object StringHelper {
    /**
     * Values below 10000 come back unchanged. For example, 12345 becomes 1.2345, which the
     * one-decimal pattern writes as 1.2, giving "1.2万".
     */
    fun long2String(l: Long): String = if (l < 10000) {
        l.toString()
    } else {
        StringBuffer(DecimalFormat("######0.0").format(l / 10000.0)).append("万")
            .toString()
    }

    /**
     * Below 10000 the Double's own toString is used, so 5.0 stays "5.0" rather than "5".
     */
    fun double2String(d: Double): String = if (d < 10000) {
        d.toString()
    } else {
        StringBuffer(DecimalFormat("######0.0").format(d / 10000.0)).append("万")
            .toString()
    }

    fun string2String(string: String): String {
        var str = string
        // Integer.parseInt throws NumberFormatException for text that is not an integer. Below
        // 10000 the original text is returned as is, so "0050" keeps its zeros.
        val parseInt = Integer.parseInt(string)
        if (parseInt >= 10000) {
            str = StringBuffer(DecimalFormat("######0.0").format(parseInt / 10000.0)).append("万").toString()
        }
        return str
    }

    /**
     * Works like the one-argument version, but the caller picks the suffix.
     */
    fun long2String(l: Long, str: String): String =
        if (l < 10000) l.toString() else StringBuffer(DecimalFormat("######0.0").format(l / 10000.0)).append(str)
            .toString()


    fun double2String(d: Double, str: String): String =
        if (d < 10000) d.toString() else StringBuffer(DecimalFormat("######0.0").format(d / 10000.0)).append(str)
            .toString()


    fun string2String(string: String, str: String): String {
        var strResult = string

        val parseInt = Integer.parseInt(string)
        if (parseInt >= 10000) {
            strResult = StringBuffer(DecimalFormat("######0.0").format(parseInt / 10000.0)).append(str).toString()
        }

        return strResult

    }


    /**
     * Splits the string at every comma.
     */
    fun getStrListByStr(str: String): Array<String> {
        var s = str
        // n commas give n+1 parts, so "a,,b" yields ["a", "", "b"] and a trailing comma yields a
        // final empty part.
        val commaCount = s.count { it == ',' }

        return if (commaCount > 0) {
            val strArray = Array(commaCount + 1) { "" }
            (0 until commaCount).forEach { index ->
                strArray[index] = s.substring(0, s.indexOf(','))
                s = s.substring(s.indexOf(',') + 1, s.length)
            }
            // After the loop, s holds the text behind the last comma.
            strArray[commaCount] = s
            strArray

        } else {
            arrayOf(str)
        }
    }


    fun array2String(array: Array<out Any>, separator: String): String {
        if (array.isEmpty()) {
            return ""
        }
        // A single element is returned without any separator. Otherwise the separator goes only
        // between elements, so [1,2,3] with "-" gives "1-2-3".
        if (array.size < 2) {
            return array[0].toString()
        }
        val stringBuilder = StringBuilder()
        array.forEachIndexed { index, number ->
            stringBuilder.append(number.toString())
            if (index != array.size - 1) {
                stringBuilder.append(separator)
            }
        }
        return stringBuilder.toString()
    }


    fun list2String(list: List<Any>, separator: String): String {
        if (list.isEmpty()) {
            return ""
        }
        val size = list.size

        // Mirrors array2String for lists.
        if (size < 2) {
            return list[0].toString()
        }
        val stringBuilder = StringBuilder()
        list.forEachIndexed { index, number ->

            stringBuilder.append(number.toString())
            if (index != list.size - 1) {
                stringBuilder.append(separator)
            }
        }
        return stringBuilder.toString()
    }

    /**
     * Masks the middle part of the message, keeping the given number of leading and trailing characters.
     */
    fun hideImportantMsg(msg: String, startShowCount: Int = 3, endShowCount: Int = 2, resetChar: Char = '*'): String {
        if (msg.isEmpty())
            return msg
        // msg must hold at least startShowCount + endShowCount characters, or substring throws.
        // For example, "abcdefgh" with the defaults keeps "abc" and "gh" and masks three
        // characters.
        val needReplaceMsg = msg.substring(startShowCount, msg.length - endShowCount)
        var resultMsg = ""
        for (index in needReplaceMsg.indices) {
            // Adds one resetChar per masked character, so the length is kept: "abc***gh".
            resultMsg = needReplaceMsg[index].let { char -> "$resultMsg$resetChar" }
        }
        return msg.replaceRange(startShowCount, msg.length - endShowCount, resultMsg)
    }


}
