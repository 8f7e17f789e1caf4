/*
 * Reads the default display's pixel size through WindowManager and derives width, height and an
 * aspect test.
 */
package app.ui

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

fun Context.displayHeight(): Int = displaySize().y

fun Context.displaySize(): Point {
    val deviceDisplay = getSystemService(Context.WINDOW_SERVICE)?.let { it as WindowManager }?.defaultDisplay
    val size = Point()
    deviceDisplay?.getSize(size)
    return size
}

fun Context.displayWidth(): Int = displaySize().x

/**
 * Example: 1920/1080 ≈ 1.78 gives true.
 */
fun Context.isNarrowDisplay(): Boolean = displayHeight().toFloat() / displayWidth() < 1.8f
