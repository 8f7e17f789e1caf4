package time

import java.util.Calendar
import java.util.Locale

/**
 * Moments written as dates of the Persian (solar hijri) calendar, in this phone's time zone. The
 * pattern takes j for the day, F for the month's name, l for the weekday's name, H, i and s for
 * the hour (00-23), minute and second; any other character is written as it is.
 */
object PersianDate {

    private val months = arrayOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")

    /** By Calendar.DAY_OF_WEEK, Sunday first. */
    private val weekdays = arrayOf("یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه")

    fun format(millis: Long, pattern: String): String {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        val gy = cal.get(Calendar.YEAR)
        val gm = cal.get(Calendar.MONTH)
        // Days counted from a fixed start, then split into 33-year, 4-year and 1-year cycles; the
        // first six months have 31 days, the next five 30.
        val gy2 = if (gm > 1) gy + 1 else gy
        var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
                cal.get(Calendar.DAY_OF_MONTH) + intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)[gm]
        days %= 12053
        days %= 1461
        if (days > 365) days = (days - 1) % 365
        val month = if (days < 186) days / 31 else 6 + (days - 186) / 30
        val day = 1 + if (days < 186) days % 31 else (days - 186) % 30
        return pattern.map { c ->
            when (c) {
                'j' -> day.toString()
                'F' -> months[month]
                'l' -> weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1]
                'H' -> String.format(Locale.US, "%02d", cal.get(Calendar.HOUR_OF_DAY))
                'i' -> String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE))
                's' -> String.format(Locale.US, "%02d", cal.get(Calendar.SECOND))
                else -> c.toString()
            }
        }.joinToString("")
    }
}
