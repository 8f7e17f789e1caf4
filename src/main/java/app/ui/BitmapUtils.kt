package app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.ColorInt

/**
 * The threshold is 45% of all pixels, lowered by 0.45 for each transparent pixel. Example: a
 * 100x100 bitmap with 2000 transparent pixels gives 4500 - 900 = 3600 dark opaque pixels that make
 * it return false.
 */
fun Bitmap.isMostlyLight(): Boolean {
    var darkPixels = width * height * 0.45F
    val pixels = IntArray(width * height)
    this.getPixels(pixels, 0, width, 0, 0, width, height)
    var darkCount = 0

    for (pixel in pixels) {
        if (pixel.isDarkAndOpaque) darkCount++
        if (pixel.isTransparent) darkPixels -= 0.45F
    }

    return darkCount < darkPixels
}


/**
 * This tints in place, so the bitmap must be mutable because Canvas throws otherwise. SRC_IN keeps
 * each pixel's alpha and replaces its color.
 */
fun Bitmap.tintBitmap(@ColorInt color: Int) {
    val paint = Paint()
    paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    val canvas = Canvas(this)
    canvas.drawBitmap(this, 0f, 0f, paint)
}
