/*
 * Static helpers, exposed through @JvmStatic, that report the device's locale settings and format
 * or convert times. FormatDateTime maps each FMDT option code to a java.text.DateFormat style
 * through getDateFormatFromCode. It then picks a date, time or combined formatter depending on
 * which codes were recognized. ConvertToTimeZone reparses a UTC timestamp string and prints it in
 * a named zone.
 */
package com.belsavex.locale

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object Locale {
    // Mask selecting the length part of the date/time options
    const val FMDT_LENGTH_MASK = 0xf

    // FormatDateTime date options
    const val FMDT_NONE = 0x00000000
    /**
     * Only these four single-bit values count, so a mixed code such as 0x3, or FMDT_NONE, maps to
     * no style.
     */
    const val FMDT_SHORT = 0x00000001
    const val FMDT_MEDIUM = 0x00000002
    const val FMDT_LONG = 0x00000004
    const val FMDT_FULL = 0x00000008

    /**
     * Function to check if the locale has a different first day of week and am/pm or 24h time
     * @param context context
     * @return bit 1 set if the week starts on Monday, bit 2 set if a 12-hour clock is used
     */
    @JvmStatic
    fun GetLocaleInfo(context: Context): Int {
        return (if (Calendar.getInstance().firstDayOfWeek == Calendar.MONDAY) 1 else 0) or
                (if (!DateFormat.is24HourFormat(context)) 2 else 0)
    }

    @JvmStatic
    fun FormatDateTime(nUnixTime: Int, nDateOptions: Int, nTimeOptions: Int, defaultLocale: Boolean): String {
        // The seconds are widened to Long before multiplying by 1000, so the millisecond value
        // cannot overflow Int.
        val date = Date(nUnixTime.toLong() * 1000)
        val datestyle = getDateFormatFromCode(nDateOptions)
        val timestyle = getDateFormatFromCode(nTimeOptions)
        // A true flag selects the UK locale; false uses the JVM default.
        val loc: java.util.Locale = if (defaultLocale) {
                java.util.Locale.UK
            } else {
                java.util.Locale.getDefault()
            }
        val formatted: String
        if (datestyle<0 && timestyle<0) {
            formatted = ""
        } else if (datestyle<0) {
            formatted = java.text.DateFormat.getTimeInstance(timestyle, loc).format(date)
        } else if (timestyle<0) {
            formatted = java.text.DateFormat.getDateInstance(datestyle, loc).format(date)
        } else {
            formatted = java.text.DateFormat.getDateTimeInstance(datestyle, timestyle, loc).format(date)
        }
        return formatted
    }

    private fun getDateFormatFromCode(code: Int): Int {
        // Only the low four bits are read, so 0x12 masks to 0x2 and yields MEDIUM.
        return when (code and FMDT_LENGTH_MASK) {
            FMDT_SHORT -> java.text.DateFormat.SHORT
            FMDT_MEDIUM -> java.text.DateFormat.MEDIUM
            FMDT_LONG -> java.text.DateFormat.LONG
            FMDT_FULL -> java.text.DateFormat.FULL
            else -> -1
        }
    }

    @JvmStatic
    fun ConvertToTimeZone(strUTC: String, strTimeZone: String): String {
        var strParse = ""
        try {
            val utc = TimeZone.getTimeZone("UTC")
            // The parser is pinned to UTC, so the input is read as UTC wall-clock time before
            // being reprinted in the target zone.
            val fromDateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            fromDateFormatter.timeZone = utc
            val timezone = TimeZone.getTimeZone(strTimeZone)
            val toDateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            toDateFormatter.timeZone = timezone
            // A null parse result or any exception leaves the result empty.
            val date = fromDateFormatter.parse(strUTC) ?: return ""
            strParse = toDateFormatter.format(date)
        } catch (e: Exception) {
        }
        return strParse
    }

    @JvmStatic
    fun GetCountryCode(context: Context): String {
        val loc = context.resources.configuration.locale
        // For example, this gives "en-GB"; when no country is set, the result ends in a bare
        // hyphen.
        return loc.language + "-" + loc.country
    }

    @JvmStatic
    fun GetTimezoneName(context: Context): String {
        return TimeZone.getDefault().id
    }
}
