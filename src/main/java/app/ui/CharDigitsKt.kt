/*
 * Parses a char as one decimal digit, giving null, or zero in digitValue, for non-digits.
 */
package app.ui

fun Char.digitValue(): Int = digitValueOrNull() ?: 0
fun Char.digitValueOrNull(): Int? = toString().toIntOrNull()
