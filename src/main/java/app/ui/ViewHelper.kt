package app.ui

import android.graphics.Point
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

fun View.delayOnLifecycle(
    timeMillis: Long,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    block: () -> Unit
): Job? {
    // Returns null, and block never runs, when the view has no lifecycle owner. The job is
    // cancelled with that lifecycle.
    return ViewTreeLifecycleOwner.get(this)?.run {
        lifecycle.coroutineScope.launch(dispatcher) {
            withContext(Dispatchers.Main) {
                delay(timeMillis)
            }
            // After the delay on Main, block runs on dispatcher: Main unless another is given, so
            // the block can touch the view.
            block()
        }
    }
}

/**
 * Whether the given screen point lies within this view.
 */
fun View.isPointInView(point: Point): Boolean {
    // Rect.contains() returns false for right/bottom.
    val r = Rect()
    getDrawingRect(r)
    val vXY = intArrayOf(0, 0)
    getLocationOnScreen(vXY)
    // The drawing rect is local, so it is shifted to screen coordinates to compare with raw
    // points.
    r.offset(vXY[0], vXY[1])
    return r.contains(point.x, point.y)
}

fun View.isEventInView(event: MotionEvent): Boolean {
    return isPointInView(Point(
        event.rawX.roundToInt(),
        event.rawY.roundToInt()
    ))
}
