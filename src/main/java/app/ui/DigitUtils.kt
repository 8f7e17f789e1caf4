package app.ui

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** Format an integer with at least two digits (zero-padded). */
fun formatTwoDigits(i: Int): String = String.format(Locale.US, "%02d", i)

/** Format a double, using exactly [digits] decimal places. */
fun formatDecimal(d: Double, digits: Int): String {
    // A negative or zero digits count rounds to a whole number with no decimal point.
    var result: String
    try {
        if (digits <= 0) {
            result = d.roundToInt().toString()
        } else {
            val factor = 10.0.pow(digits)
            // The sign is dropped here and added back once at the end. roundToLong throws on NaN,
            // which lands in the catch below.
            var sVal = (abs(d) * factor).roundToLong()
            // Example: d = -3.14159 and digits = 2 give factor 100 and sVal 314. That splits into
            // 3 and 14, giving "-3.14".
            val beforeDigitsP = floor(sVal / factor)
            var afterDigits = floor(sVal - beforeDigitsP * factor).toInt().toString()
            // Pads the fraction with leading zeros, so 3.05 splits into 3 and "5" and is shown as
            // "3.05".
            while (afterDigits.length < digits) {
                afterDigits = "0$afterDigits"
            }
            result = (if (d < 0) "-" else "") + beforeDigitsP.toLong() + "." + afterDigits
        }
    } catch (_: Throwable) {
        result = d.toString()
    }

    return result
}

/**
 * Both null and zero select the fallback.
 */
fun nonZeroOr(value: Int?, fallback: Int): Int = if (value != null && value != 0) value else fallback

/** Format a float, using exactly [digits] decimal places. */
fun formatDecimal(f: Float, digits: Int): String {
    var result: String
    try {
        result = formatDecimal(f.toDouble(), digits)
    } catch (_: Throwable) {
        result = f.toString()
    }

    return result
}

/** Convert the Arabic/Persian digits in a string to English digits. */
fun String.persianToEnglishDigits(): String {
    // Maps both the Persian digits and the separate Arabic-Indic digit block to ASCII. All other
    // characters pass through unchanged.
    var out = this
    out = out.replace(Regex("۰"), "0")
    out = out.replace(Regex("۱"), "1")
    out = out.replace(Regex("۲"), "2")
    out = out.replace(Regex("۳"), "3")
    out = out.replace(Regex("۴"), "4")
    out = out.replace(Regex("۵"), "5")
    out = out.replace(Regex("۶"), "6")
    out = out.replace(Regex("۷"), "7")
    out = out.replace(Regex("۸"), "8")
    out = out.replace(Regex("۹"), "9")

    out = out.replace(Regex("٠"), "0") // Arabic-Indic digits
    out = out.replace(Regex("١"), "1")
    out = out.replace(Regex("٢"), "2")
    out = out.replace(Regex("٣"), "3")
    out = out.replace(Regex("٤"), "4")
    out = out.replace(Regex("٥"), "5")
    out = out.replace(Regex("٦"), "6")
    out = out.replace(Regex("٧"), "7")
    out = out.replace(Regex("٨"), "8")
    out = out.replace(Regex("٩"), "9")

    // Arabic thousands separator and Arabic comma
    out = out.replace(Regex("[٬،]"), ",")
    return out
}

/** Convert the English digits in a string to Persian/Arabic digits. */
fun String.englishToPersianDigits(): String {
    var out = this
    // Output always uses the Persian digit forms, never the Arabic-Indic ones.
    out = out.replace(Regex("0"), "۰")
    out = out.replace(Regex("1"), "۱")
    out = out.replace(Regex("2"), "۲")
    out = out.replace(Regex("3"), "۳")
    out = out.replace(Regex("4"), "۴")
    out = out.replace(Regex("5"), "۵")
    out = out.replace(Regex("6"), "۶")
    out = out.replace(Regex("7"), "۷")
    out = out.replace(Regex("8"), "۸")
    out = out.replace(Regex("9"), "۹")
    // The thousands separator maps back to "," in persianToEnglishDigits.
    out = out.replace(Regex(","), "٬")
    return out
}

/** Persian and Arabic digits typed by the user become ASCII digits. */
fun String.normalizeDigits(): String = persianToEnglishDigits()

fun Int.twoDigitString(): String = formatTwoDigits(this)

object DigitUtils {
    fun toPersianDigits(text: String): String = text.englishToPersianDigits()

    fun convertDigits(text: String): String = text.englishToPersianDigits()

    /** Gives ASCII digits whatever the input's script, so that the text can be matched and parsed. */
    fun localize(text: String): String = text.persianToEnglishDigits()

    fun formatDecimal(value: Number, digits: Int): String = app.ui.formatDecimal(value.toDouble(), digits)
}
