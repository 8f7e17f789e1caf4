/*
 * Animates a color from a start value to an end value. createAnimator drives a ValueAnimator over
 * fractions 0 to 1, and on each update it asks the subclass's computeColor for the color at that
 * fraction and passes it to the listener. The listener is also told when the animation ends.
 * RgbInterpolator blends the red, green and blue channels linearly and returns an opaque color.
 */
package app.ui

import android.animation.Animator
import android.animation.ValueAnimator

/**
 * Helps to interpolate between two colors.
 */
sealed class ColorInterpolator protected constructor(startColor: Int, endColor: Int) {
    protected interface ColorSource

    interface ColorChangeListener {
        fun onColorChanged(color: Int)

        fun onAnimationFinished()
    }

    internal class ColorAnimatorListener(private val listener1: ColorChangeListener) :
            Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}

        /**
         * Only the end event is forwarded, yet ValueAnimator also calls onAnimationEnd after a
         * cancel, so onAnimationFinished still fires when the animation is cancelled.
         */
        override fun onAnimationEnd(animator: Animator) {
            listener1.onAnimationFinished()
        }

        override fun onAnimationCancel(animator: Animator) {}

        override fun onAnimationRepeat(animator: Animator) {}

    }

    abstract fun computeColor(fraction: Float): Int

    fun createAnimator(onNewColorListener: ColorChangeListener): ValueAnimator {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener { notifyColorChanged(onNewColorListener, this, it) }
        animator.addListener(ColorAnimatorListener(onNewColorListener))
        return animator
    }

    private fun notifyColorChanged(listener: ColorChangeListener, interpolator: ColorInterpolator, animation: ValueAnimator) {
        listener.onColorChanged(interpolator.computeColor(animation.animatedFraction))
    }

    companion object Companion {
        /**
         * Drops alpha and splits the color into red, green and blue, each in 0..255.
         */
        protected fun toRgb(color: Int) = intArrayOf(
                color shr 16 and 0xFF, color shr 8 and 0xFF, color and 0xFF
        )

        fun createRgbInterpolator(startColor: Int, endColor: Int): ColorInterpolator {
            return RgbInterpolator(null, startColor, endColor)
        }

        /**
         * Forces alpha to 0xFF and packs the channels, so {255, 128, 0} gives 0xFFFF8000.
         */
        protected fun toColor(rgb: IntArray) = -0x1000000 or (rgb[0] shl 16) or (rgb[1] shl 8) or rgb[2]
    }

    protected class RgbInterpolator(
            source: ColorSource?, startColor: Int,
            endColor: Int
    ) : ColorInterpolator(startColor, endColor) {
        private val startRgb: IntArray = toRgb(startColor)
        private val endRgb: IntArray = toRgb(endColor)
        /**
         * Scratch buffer that each computeColor call overwrites.
         */
        private val resultRgb = IntArray(3)

        override fun computeColor(fraction: Float): Int {
            val result = resultRgb
            val start = startRgb
            val end = endRgb
            // Adding .5 before truncation rounds to the nearest value: start 0, end 255 and
            // fraction 0.5 give 0 + 128.0, which is 128.
            result[0] = (start[0] + ((end[0] - start[0]) * fraction + .5f)).toInt()
            result[1] = (start[1] + ((end[1] - start[1]) * fraction + .5f)).toInt()
            result[2] = (start[2] + ((end[2] - start[2]) * fraction + .5f)).toInt()
            return toColor(result)
        }
    }
}
