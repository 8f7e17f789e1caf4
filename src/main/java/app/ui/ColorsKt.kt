/*
 * Helpers for color Ints: a channel split and dark or transparent checks. Dark means a weighted
 * luminance below 150, and transparent means alpha at most 20.
 */
package app.ui

import android.graphics.Color

val Int.rgbArray: IntArray
    get() = intArrayOf(this shr 16 and 0xFF, this shr 8 and 0xFF, this and 0xFF)

val Int.isDark: Boolean
    get() = Color.red(this) * 0.299 +
            Color.green(this) * 0.59 +
            Color.blue(this) * 0.114 < 150

val Int.isDarkAndOpaque: Boolean
    get() = isDark && !isTransparent

val Int.isTransparent: Boolean
    get() = Color.alpha(this) <= 20
