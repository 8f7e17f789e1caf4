/*
 * One Robolectric test on TriStateSwitch, a view that starts in an unknown middle state and holds
 * SwitchCompat children, of which one is visible. From the middle, a tap on the left or right half
 * picks OFF or ON. Once a side is known, touches go to the visible switch instead. The listener
 * must receive only user choices: taps and toggles of the switch, not setState calls.
 */
package com.brideto.ui.customviews

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.brideto.ui.customviews.TriStateSwitch.SwitchState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TriStateSwitchTest {

    /**
     * Sends DOWN and UP 50 ms apart at the same point through dispatchTouchEvent, so the view's
     * own interception gets to see the touch.
     */
    private fun tap(view: View, x: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10f, 0))
    }

    /**
     * The one visible SwitchCompat among the direct children. single throws if none or more than
     * one is visible.
     */
    private fun visibleSwitch(view: TriStateSwitch) =
        (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<SwitchCompat>().single { it.visibility == View.VISIBLE }

    /**
     * From the unknown middle, a tap on a half picks that side; then the visible switch is dragged
     * to the other side; a state set from outside is not reported, and UNK brings the middle back.
     */
    @Test
    fun tapPicksTheSideDragFlipsItAndOnlyUserChoicesReachTheListener() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TriStateSwitch(activity, null)
        activity.setContentView(view)
        // An exact 200 × 60 layout fixes the halves: x = 30 falls in the left half and x = 170 in
        // the right.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 200, 60)
        val reported = mutableListOf<SwitchState>()
        view.setOnStateChangeListener(object : TriStateSwitch.OnStateChangeListener {
            override fun onStateChanged(switchState: SwitchState) { reported += switchState }
        })

        // From the unknown start, a left-half tap reports OFF.
        tap(view, 30f)
        assertEquals(listOf(SwitchState.OFF), reported)
        // Toggling the switch is a user choice, so ON is reported as well.
        visibleSwitch(view).toggle()
        assertEquals(listOf(SwitchState.OFF, SwitchState.ON), reported)

        // States set from code are not reported. The list stays at two entries even after UNK
        // restores the middle.
        view.setState(SwitchState.OFF)
        view.setState(SwitchState.UNK)
        assertEquals(2, reported.size)
        tap(view, 170f)
        assertEquals(SwitchState.ON, reported.last())
        // With a side known, the tap is no longer read as a pick, and nothing new is reported.
        tap(view, 30f)
        assertEquals("a known state lets the touch through to the switch", 3, reported.size)
    }
}
