/*
 * Checks digit conversion between ASCII, Persian and Arabic-Indic forms, as well as decimal
 * formatting.
 */
package app.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class DigitUtilsTest {
    @Test
    fun digitsConvertBetweenPersianArabicAndAscii() {
        // The comma becomes the Arabic thousands separator as well.
        assertEquals("۱۲٬۳۴۵", "12,345".englishToPersianDigits())
        assertEquals("12,345", "۱۲٬۳۴۵".persianToEnglishDigits())
        assertEquals("2024", "٢٠٢٤".normalizeDigits())
        assertEquals("۷", DigitUtils.toPersianDigits("7"))
        // Demo SSID suffixes must stay ASCII for the demo check to match them.
        assertEquals("00000014", DigitUtils.localize("۰۰۰۰۰۰۱۴"))
    }

    @Test
    fun formatDecimalRoundsPadsAndKeepsTheSign() {
        assertEquals("-3.14", formatDecimal(-3.14159, 2))
        // 3.05 keeps both digits despite its inexact binary value.
        assertEquals("3.05", formatDecimal(3.05, 2))
        // Large values print in full, not in exponent form.
        assertEquals("123456789.12", formatDecimal(123456789.123, 2))
        // Zero places rounds 2.6 up and drops the decimal point.
        assertEquals("3", formatDecimal(2.6, 0))
        assertEquals("21.5", DigitUtils.formatDecimal(21.46f, 1))
        assertEquals("07", 7.twoDigitString())
    }
}
