package app.ui

import android.annotation.SuppressLint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

/** A second click sooner than this after the last accepted one is dropped by the safe listeners. */
private const val SAFE_CLICK_INTERVAL = 500L

object ClickUtils {
    fun onClick(view: View?, func: (View) -> Unit) = view?.setOnClickListener { func(it) }

    fun setClickListener(view: View?, func: (View) -> Unit) = onClick(view, func)

    fun setClickAction(view: View?, func: (View) -> Unit) = onClick(view, func)
}

fun View.onClick(func: (View) -> Unit) = setOnClickListener { func(it) }

fun View.setOnClick(func: (View) -> Unit) = onClick(func)

fun View.setClickListener(func: (View) -> Unit) = onClick(func)

@JvmName("setClickListenerOf")
fun setClickListener(view: View?, func: (View) -> Unit) = view?.onClick(func)

/** Runs func for a click, but not for a click within SAFE_CLICK_INTERVAL ms of the last one run. */
fun View.setOnSafeClick(func: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val time = SystemClock.elapsedRealtime()
        if (lastClick == 0L || time - lastClick >= SAFE_CLICK_INTERVAL) {
            lastClick = time
            func(it)
        }
    }
}

fun View.setOnSafeClickListener(func: (View) -> Unit) = setOnSafeClick(func)

fun View.setDebouncedClickListener(func: (View) -> Unit) = setOnSafeClick(func)

fun View.setThrottledClickListener(func: (View) -> Unit) = setOnSafeClick(func)

/** Runs func when a touch is lifted inside the view; the touch is consumed. */
@SuppressLint("ClickableViewAccessibility")
fun View.setOnTouchClickListener(func: (View) -> Unit) = setOnTouchListener { v, event ->
    if (event.action == MotionEvent.ACTION_UP && v.isEventInView(event)) func(v)
    true
}
