/*
 * Checks that setOnSafeClick passes the first click, drops one repeated at once, and passes one
 * again after the clock moves on.
 */
package app.ui

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClickUtilsTest {
    @Test
    fun safeClickDropsARepeatWithinHalfASecond() {
        val view = View(RuntimeEnvironment.getApplication())
        var clicks = 0
        view.setOnSafeClick { clicks++ }
        view.performClick()
        view.performClick()
        assertEquals(1, clicks)
        // Moving the shadow clock by 600 ms clears the half-second window.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        view.performClick()
        assertEquals(2, clicks)
    }
}
