/*
 * Static helpers that Java callers can reach without an instance. They report the device's week
 * start and clock setting as bit flags, format Unix seconds in java.text.DateFormat styles chosen
 * by FMDT codes, move a UTC timestamp string into another zone, and build a language-country tag.
 * The methods share no state.
 */
package com.dalnozo.locale

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object Locale {
    const val FMDT_NONE = 0x0000
    const val FMDT_SHORT = 0x0001
    const val FMDT_MEDIUM = 0x0002
    const val FMDT_LONG = 0x0004
    const val FMDT_FULL = 0x0008
    /**
     * Only the low four bits choose a style, and a code with several bits set, such as 0x3, counts
     * as none.
     */
    const val FMDT_LENGTH_MASK = 0x000F

    /** Locale info: bit 0 => week starts on monday, bit 1 => is 12 hour format */
    @JvmStatic
    fun GetLocaleInfo(context: Context): Int {
        // Example: a Monday week start with a 12-hour clock gives 0x1 or 0x2 = 3.
        var nInfo = 0
        if (Calendar.getInstance().firstDayOfWeek == Calendar.MONDAY)
            nInfo = nInfo or 0x1
        if (DateFormat.is24HourFormat(context).not())
            nInfo = nInfo or 0x2
        return nInfo
    }

    @JvmStatic
    fun FormatDateTime(nUnixTime: Int, nDateOptions: Int, nTimeOptions: Int): String {
        // Seconds are widened to Long before multiplying by 1000, so the product cannot overflow
        // Int.
        val date = Date(nUnixTime.toLong() * 1000)
        val dateFormatType = getDateFormatFromCode(nDateOptions)
        val timeFormatType = getDateFormatFromCode(nTimeOptions)
        if (dateFormatType < 0 && timeFormatType < 0) return ""
        return if (dateFormatType < 0)
            java.text.DateFormat.getTimeInstance(timeFormatType).format(date)
        else if (timeFormatType < 0)
            java.text.DateFormat.getDateInstance(dateFormatType).format(date)
        else
            java.text.DateFormat.getDateTimeInstance(dateFormatType, timeFormatType).format(date)
    }

    /**
     * Returns -1 for FMDT_NONE or mixed bits, and FormatDateTime then leaves out that part.
     */
    private fun getDateFormatFromCode(code: Int): Int {
        return when (code and FMDT_LENGTH_MASK) {
            FMDT_FULL -> java.text.DateFormat.FULL
            FMDT_LONG -> java.text.DateFormat.LONG
            FMDT_MEDIUM -> java.text.DateFormat.MEDIUM
            FMDT_SHORT -> java.text.DateFormat.SHORT
            else -> -1
        }
    }

    @JvmStatic
    fun ConvertToTimeZone(strUTC: String, strTimeZone: String): String {
        return try {
            val sourceTz = TimeZone.getTimeZone("UTC")
            val source = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            source.timeZone = sourceTz
            // TimeZone.getTimeZone falls back to GMT for an unrecognised ID.
            val targetTz = TimeZone.getTimeZone(strTimeZone)
            val target = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            target.timeZone = targetTz
            val date = source.parse(strUTC)
            // A parse failure throws and is caught, so bad input yields an empty string.
            if (date == null) "" else target.format(date)
        } catch (err: Exception) {
            ""
        }
    }

    @JvmStatic
    fun GetCountryCode(context: Context): String {
        val current: java.util.Locale = context.resources.configuration.locale
        // Example: English in the United States yields en-US, and an empty country leaves a
        // trailing hyphen.
        return current.language + "-" + current.country
    }
}
