/*
 * Turns durations, timestamps, API date strings and mobile numbers into short display strings.
 */
package com.brimenix.crm.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Format {
    fun duration(milliseconds: Long): String {
        // Negative input clamps to zero, and 125_000 ms gives 125 s, shown as 2:05.
        val seconds = (milliseconds / 1_000).coerceAtLeast(0)
        return String.format("%d:%02d", seconds / 60, seconds % 60)
    }

    fun dateTime(timestamp: Long): String =
        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp))

    fun apiDateTime(raw: String): String =
        if (raw.length >= 16) raw.substring(0, 16).replace('T', ' ') else raw

    fun maskMobile(raw: String): String {
        val digits = raw.filter(Char::isDigit)
        // 138-1234-5678 becomes 138****5678, with separators dropped; fewer than seven digits
        // returns the input unchanged.
        return if (digits.length < 7) raw else digits.replaceRange(3, digits.length - 4, "****")
    }
}
