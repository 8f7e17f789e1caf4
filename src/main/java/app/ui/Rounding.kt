/*
 * Rounds a Float to a given count of decimal places, e.g. 1.236f with 2 gives 1.24.
 */
package app.ui

import kotlin.math.round

fun Float.roundToDecimals(decimals: Int): Double {
    var dotAt = 1.0
    repeat(decimals) { dotAt *= 10.0 }
    return round(this * dotAt) / dotAt
}
