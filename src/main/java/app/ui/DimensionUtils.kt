/*
 * Extension functions and a wrapper object convert between dp and px using the density from
 * Resources.getSystem(), not from any Context. The Int-returning forms truncate toward zero rather
 * than round.
 */
package app.ui

import android.content.res.Resources

/**
 * Converts density-independent pixels (dp) to pixels (px) using the device's display density.
 */
fun Double.dpToPxPrecise(): Float {
    return (this * Resources.getSystem().displayMetrics.density).toFloat()
}

fun Int.dpToPx(): Float {
    return this * Resources.getSystem().displayMetrics.density
}

fun Int.pxToDp(): Float {
    return this / Resources.getSystem().displayMetrics.density
}

fun Double.dpToPxInt(): Int {
    return (this * Resources.getSystem().displayMetrics.density).toInt()
}

fun Float.dpToPxInt(): Int {
    return (this * Resources.getSystem().displayMetrics.density).toInt()
}

fun Int.dpToPxInt(): Int {
    // With density 2.75, 3 dp gives 8.25, which toInt cuts to 8 px.
    return (this * Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * Property form of dpToPxInt(), so callers can write 16.dpToPxInt without parentheses.
 */
val Int.dpToPxInt: Int
    get() = dpToPxInt()

object DimensionUtils {
    fun dpToPx(dp: Number): Float = dp.toFloat() * Resources.getSystem().displayMetrics.density

    fun dpToPxPrecise(dp: Double): Float = dp.dpToPxPrecise()

    fun dpToPxInt(dp: Int): Int = dp.dpToPxInt()

    // Same result as dpToPxInt; both delegate to the Int extension.
    fun toPxInt(dp: Int): Int = dp.dpToPxInt()
}
