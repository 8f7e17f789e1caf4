/*
 * Fills 10×10 ARGB bitmaps with a single color and checks isMostlyLight: true for white and false
 * for black.
 */
package app.ui

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapUtilsTest {
    @Test
    fun aWhiteImageIsMostlyLightAndABlackOneIsNot() {
        // eraseColor sets every pixel to the one color.
        fun filled(color: Int) = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        assertEquals(listOf(true, false), listOf(filled(Color.WHITE).isMostlyLight(), filled(Color.BLACK).isMostlyLight()))
    }
}
