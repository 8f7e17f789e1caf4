package app.ui

import android.content.Context
import android.graphics.Point
import android.os.Build

fun Context.getDisplaySize(): Point = displaySize()

/** The phone's make, model, Android version and screen, the screen as "width x height" in dp. */
fun Context.getDeviceInfo(): Map<String, Any?> {
    val density = resources.displayMetrics.density
    val size = displaySize()
    return mapOf(
        "deviceManufacturer" to Build.MANUFACTURER,
        "deviceModel" to Build.MODEL,
        "osVersion" to Build.VERSION.RELEASE,
        "sdkVersion" to Build.VERSION.SDK_INT,
        "deviceScreenDimensionsDpis" to "${(size.x / density).toInt()} x ${(size.y / density).toInt()}"
    )
}
