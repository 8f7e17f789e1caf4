/*
 * Shows AddTemperatureDialog on a bare themed activity, sets its spinners by position, closes it
 * with the close button and checks the single Temperature passed to the callback. The number given
 * to newInstance becomes the step's id and decides the delay row: with 1 the delay can be picked,
 * with 3 its layout is GONE.
 */
package app.dialog.temperature

import android.view.View
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.brideto.R
import com.brideto.ui.temperature.Temperature
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A cooler step is picked on the sheet and handed back to its caller when the sheet closes. */
@RunWith(RobolectricTestRunner::class)
class AddTemperatureDialogTest {

    @Test
    fun thePickedStepIsReturnedToTheCaller() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        act.setTheme(R.style.AppTheme)
        val steps = mutableListOf<Temperature>()
        // The callback adds each returned step to steps, and the 1 passed here comes back as
        // step.id.
        val sheet = AddTemperatureDialog.newInstance(1) { steps += it }
        sheet.show(act.supportFragmentManager, "AddTemperatureDialog")
        ShadowLooper.idleMainLooper()

        val dialog = sheet.dialog!!
        // Spinners are set by position, not by value: operation 2 with delay 6 yields power 1,
        // speed 1, pump -1 and degree 10 in the check below.
        dialog.findViewById<Spinner>(R.id.spnOperation).setSelection(2)
        dialog.findViewById<Spinner>(R.id.spnDelay).setSelection(6)
        dialog.findViewById<View>(R.id.btnClose).performClick()
        ShadowLooper.idleMainLooper()

        // single() also fails if closing delivered no step or more than one.
        val step = steps.single()
        assertEquals(listOf(1, 1, 1, -1, 10), listOf(step.id, step.power, step.speed, step.pump, step.degree))
    }

    // From the fourth step on the sheet offers no delay, and the step comes back without one.
    @Test
    fun aLateStepHasNoDelay() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        act.setTheme(R.style.AppTheme)
        val steps = mutableListOf<Temperature>()
        val sheet = AddTemperatureDialog.newInstance(3) { steps += it }
        sheet.show(act.supportFragmentManager, "AddTemperatureDialog")
        ShadowLooper.idleMainLooper()

        val dialog = sheet.dialog!!
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.lytDelay).visibility)
        dialog.findViewById<Spinner>(R.id.spnOperation).setSelection(5)
        dialog.findViewById<View>(R.id.btnClose).performClick()

        // Operation 5 with no delay comes back as power -1, with pump, speed and degree all 0.
        assertEquals(listOf(-1, 0, 0, 0), steps.single().let { listOf(it.power, it.pump, it.speed, it.degree) })
    }
}
