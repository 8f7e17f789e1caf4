/*
 * Checks that NSPicker keeps a negative value in a range starting below zero, and clamps its value
 * when the minimum is raised past it.
 */
package ir.midenor.needtool.views.nspicker

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NSPickerTest {

    // A sensor rule's temperature thresholds start at -20 °C, below what the platform picker holds.
    @Test
    fun keepsValuesBelowZeroAndReportsThemShifted() {
        val picker = NSPicker(RuntimeEnvironment.getApplication(), null)
        picker.minValue = -20
        picker.maxValue = 60
        picker.value = -5
        assertEquals(-5, picker.value)

        // -5 is now below the new minimum of 0, so the picker must pull it up to 0.
        picker.minValue = 0
        assertEquals("a value left outside the new range is clamped into it", 0, picker.value)
    }
}
