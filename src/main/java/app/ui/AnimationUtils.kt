package app.ui

import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

private const val FADE_DURATION = 300L

object AnimationUtils {
    /** False when the system animator scale is 0, i.e. animations are switched off. */
    fun isEnabled(context: Context): Boolean =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

    /** Blinks the view, one fade out and in per duration ms; infinite false stops the blinking. */
    fun blink(view: View, infinite: Boolean, duration: Long = 900L) {
        view.clearAnimation()
        if (infinite) {
            view.startAnimation(AlphaAnimation(1f, 0.2f).apply {
                this.duration = duration / 2
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            })
        }
    }
}

/** Spins the view around its centre, one turn per duration ms; infinite false stops it. */
fun View.rotate(infinite: Boolean, duration: Long = 900L) {
    clearAnimation()
    if (infinite) {
        startAnimation(RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            repeatCount = Animation.INFINITE
        })
    }
}

fun View.fadeIn(animate: Boolean = true) {
    animate().cancel()
    visibility = View.VISIBLE
    if (animate) {
        alpha = 0f
        animate().alpha(1f).setDuration(FADE_DURATION).start()
    } else {
        alpha = 1f
    }
}

/** Ends GONE, with the alpha back at 1 for the next fadeIn. */
fun View.fadeOut(animate: Boolean = true) {
    animate().cancel()
    if (animate && visibility == View.VISIBLE) {
        animate().alpha(0f).setDuration(FADE_DURATION).withEndAction {
            visibility = View.GONE
            alpha = 1f
        }.start()
    } else {
        visibility = View.GONE
        alpha = 1f
    }
}

/** Fades the view out over animationDuration ms; clearAnimation shows it again. */
fun View.fade(animationDuration: Long = 1000L) {
    startAnimation(AlphaAnimation(1f, 0f).apply {
        duration = animationDuration
        fillAfter = true
    })
}

fun View.animateShow() = fadeIn()

fun View.animateHide() = fadeOut()

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}
