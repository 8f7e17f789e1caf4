/*
 * Drives PullRefreshLayout with made-up touch gestures. It checks that only a long pull starts a
 * refresh, that the timeout ends a refresh nobody finished, and that an exception from the refresh
 * listener reaches the error listener and leaves the layout idle. The pull helper hands events
 * straight to onTouchEvent, so no dispatch or interception takes part.
 */
package ir.midenor.pullrefreshlayout

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PullRefreshLayoutTest {

    private fun pull(layout: PullRefreshLayout, distance: Float) {
        val t = SystemClock.uptimeMillis()
        // Down at y 0, then move and up at the same y, so the drag distance equals the distance
        // argument.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to distance, MotionEvent.ACTION_UP to distance).forEach { (action, y) ->
            val event = MotionEvent.obtain(t, t, action, 50f, y, 0)
            layout.onTouchEvent(event)
            // The events come from MotionEvent's pool, so each one is handed back after use.
            event.recycle()
        }
    }

    @Test
    fun pullStartsRefreshThatEndsAfterTimeoutAndReportsListenerErrors() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = PullRefreshLayout(activity, null)
        layout.addView(View(activity))
        activity.setContentView(layout)
        var refreshes = 0
        layout.setOnRefreshListener { refreshes++ }
        layout.timeoutEnabled = true
        layout.timeoutMs = 5000

        pull(layout, 10f)
        assertEquals("a short pull does not refresh", 0, refreshes)

        pull(layout, 1000f)
        assertEquals(1, refreshes)
        assertTrue(layout.isRefreshing)
        // Moves the looper clock 1 ms past the 5000 ms timeout; the refresh must be over by then.
        ShadowLooper.idleMainLooper(5001, TimeUnit.MILLISECONDS)
        assertFalse("nobody finished it, so the timeout did", layout.isRefreshing)

        var error: Throwable? = null
        layout.setOnRefreshListener { throw IllegalStateException("no device") }
        layout.setOnErrorListener { error = it }
        pull(layout, 1000f)
        assertEquals("no device", error?.message)
        assertFalse(layout.isRefreshing)
    }
}
