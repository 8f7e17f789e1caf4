package ext

import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.ui.animateHide
import app.ui.animateShow
import app.ui.runOnMain
import app.ui.safeViewLifecycleOwner

/** Runs func at once when called on the main thread, else posts it there. */
fun runOnMainNowOrPost(func: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) func() else runOnMain(func)
}

/** Posts func to the main thread; what it throws is logged, not rethrown. */
fun runOnMainSafe(func: () -> Unit) = runOnMain {
    try {
        func()
    } catch (x: Throwable) {
        x.printStackTrace()
    }
}

fun Fragment.getSafeViewLifecycleOwner(): LifecycleOwner = safeViewLifecycleOwner()

fun Boolean.toggle(): Boolean = !this

fun View.showButton() = animateShow()

fun View.hideButton() = animateHide()

/** Fades the view out over duration ms, back and forth while loop is set; animate false stops it. */
fun View.fadeView(animate: Boolean = true, loop: Boolean = true, duration: Long = 1000L) {
    clearAnimation()
    if (animate) {
        startAnimation(AlphaAnimation(1f, 0f).apply {
            this.duration = duration
            fillAfter = true
            if (loop) {
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
        })
    }
}
