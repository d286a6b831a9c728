/*
 * Gives the current time as formatted strings or a seconds timestamp. It also splits the gap
 * between two "yyyy-MM-dd HH:mm" strings into days, hours, minutes and seconds. When no start is
 * given, getDistanceTime uses the current minute.
 */
package com.quaritix.reslib.utils

import com.quaritix.reslib.data.model.DateModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateHelper {

    //Year-Month-Day
    val yyyy_MM_ddData: String
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    //年-月-日 时:分
    val yyyy_MM_dd_HH_mmData: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())

    //10位当前系统时间戳
    val systemTimeStamp: Long
        get() = System.currentTimeMillis() / 1000

    /**
     * Returns end minus start; if either string fails to parse, the catch falls through to an
     * all-zero DateModel.
     */
    fun getDistanceTime(end: String, start: String = yyyy_MM_dd_HH_mmData): DateModel {
        val df1 = SimpleDateFormat("yyyy-MM-dd HH:mm")
        try {
            val cal = Calendar.getInstance()
            val tz = TimeZone.getTimeZone("GMT+8:00")
            cal.timeZone = tz
            val one = df1.parse(end)
            cal.time = one

            val two = df1.parse(start)
            val time1 = one.time
            val time2 = two.time
            // Positive when end is later than start; if end is earlier, every field comes out zero
            // or negative, since Long division truncates toward zero.
            val diff: Long = time1 - time2

            // Each field is what remains after the larger units: a diff of 90061000 ms gives 1
            // day, 1 hour, 1 minute and 1 second.
            return DateModel(diff / (1000 * 60 * 60 * 24), diff / (1000 * 60 * 60) - 24 * (diff / (1000 * 60 * 60 * 24)),
                    diff / (1000 * 60) - 24 * 60 * (diff / (1000 * 60 * 60 * 24)) - 60 * (diff / (1000 * 60 * 60) - 24 * (diff / (1000 * 60 * 60 * 24))),
                    diff / 1000 - 24 * 60 * 60 * (diff / (1000 * 60 * 60 * 24)) - 60 * 60 *
                            (diff / (1000 * 60 * 60) - 24 * (diff / (1000 * 60 * 60 * 24))) - 60 *
                            (diff / (1000 * 60) - 24 * 60 * (diff / (1000 * 60 * 60 * 24)) - 60 * (diff / (1000 * 60 * 60) - 24 * (diff / (1000 * 60 * 60 * 24)))))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return DateModel()
    }
}
