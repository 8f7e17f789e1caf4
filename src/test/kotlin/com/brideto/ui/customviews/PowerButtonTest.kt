/*
 * One Robolectric test steps a PowerButton through every PowerState and checks what each state
 * shows: the inner button's accessibility text, the ring's tint and whether the spinner is
 * visible. The inner views are found among the button's direct children by type, and the ring also
 * by its position, so the test depends on the button's child layout. It then checks that the power
 * flag read by isPowerOn changes only with ON and OFF.
 */
package com.brideto.ui.customviews

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat
import com.brideto.ui.customviews.PowerButtonBase.PowerState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PowerButtonTest {

    /** Each state names itself to accessibility, tints the ring and shows the spinner only while loading. */
    @Test
    fun eachStateShowsItsColourDescriptionAndSpinner() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // "Hall" becomes the prefix of the inner button's description, for example "Hall is on".
        val button = PowerButton(activity, null).apply { contentDescription = "Hall" }
        activity.setContentView(button)
        val inner = (0 until button.childCount).map { button.getChildAt(it) }
        // The third AppCompatImageView child is taken as the ring. A change in child order breaks
        // this lookup.
        val ring = inner.filterIsInstance<AppCompatImageView>()[2]
        // single() throws unless exactly one ProgressBar (and, next line, one
        // AppCompatImageButton) is a direct child.
        val spinner = inner.filterIsInstance<ProgressBar>().single()
        val touch = inner.filterIsInstance<AppCompatImageButton>().single()
        // OFF and both progress states share #202020. PRG and SEC_PRG both read "is progress", and
        // only these two show the spinner.
        val cases = listOf(
            PowerState.ON to Triple("is on", PowerButtonBase.defaultColorOn, View.INVISIBLE),
            PowerState.OFF to Triple("is off", android.graphics.Color.parseColor("#202020"), View.INVISIBLE),
            PowerState.PRG to Triple("is progress", android.graphics.Color.parseColor("#202020"), View.VISIBLE),
            PowerState.SEC_PRG to Triple("is progress", android.graphics.Color.parseColor("#202020"), View.VISIBLE),
            PowerState.ERR to Triple("is error", PowerButtonBase.defaultColorError, View.INVISIBLE),
        )
        for ((state, expected) in cases) {
            button.setState2(state)
            // Runs any work the state change posted before its effects are read.
            ShadowLooper.idleMainLooper()
            assertEquals(state, button.getCurrentState())
            assertEquals("Hall ${expected.first}", touch.contentDescription)
            assertEquals(expected.second, ImageViewCompat.getImageTintList(ring)!!.defaultColor)
            // The state's name is the failure message, so a failing spinner check names the state.
            assertEquals(state.name, expected.third, spinner.visibility)
        }
        // Only ON and OFF change the power flag the channel commands read; loading and errors keep it.
        button.setStateFromChar('1'); button.setProgress(); button.setError()
        assertEquals(true, button.isPowerOn(0))
        // A null integer turns the flag off.
        button.setStateFromInteger(null)
        assertEquals(false, button.isPowerOn(0))
    }
}
