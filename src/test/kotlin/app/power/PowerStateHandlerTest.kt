/*
 * Feeds device replies straight into PowerStateHandler, using plain PowerButtons on a bare
 * activity, and reads each button's resulting state. ChannelActions.stateOf turns a command reply
 * into the state string the handler takes. Replies that are not a state mark the buttons ERR, and
 * a momentary channel is advanced in time with ShadowLooper.
 */
package app.power

import android.app.Activity
import app.connect.ActionDialogs
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.SwitchMode
import com.brideto.ui.customviews.PowerButton
import com.brideto.ui.customviews.PowerButtonBase.PowerState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** How a device's reply becomes the power buttons' states. */
@RunWith(RobolectricTestRunner::class)
class PowerStateHandlerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private fun buttons(n: Int) = List(n) { PowerButton(activity, null) }
    /**
     * State starts as an empty array, and the handler fills it in, as state[0] shows in the last
     * test.
     */
    private fun device(channels: Int) = Device().apply { this.channels = Array(channels) { Channel() }; state = arrayOf() }

    @Test
    fun aCommandReplyOfDigitsBecomesTheStateOfEachChannel() {
        val two = device(2)
        val state = ActionDialogs.ChannelActions.stateOf(two, "10")
        val buttons = buttons(2)
        PowerStateHandler.applyDeviceState(two, buttons, state, null, SwitchMode.TOGGLE_ON_OFF, false, false, false)
        // Digit i drives button i: "1" gives ON and "0" gives OFF.
        assertEquals(listOf(PowerState.ON, PowerState.OFF), buttons.map { it.getCurrentState() })
        // One channel keeps its digit, and an answer that is no digits is passed on as it is.
        assertEquals("1", ActionDialogs.ChannelActions.stateOf(device(1), "1"))
        assertEquals("Wrong_pass", ActionDialogs.ChannelActions.stateOf(two, "Wrong_pass"))
    }

    @Test
    fun aReplyThatIsNoStateMarksTheButtonsAsFailed() {
        val buttons = buttons(2)
        PowerStateHandler.applyDeviceState(device(2), buttons, "Wrong_pass", null, null, false, false, false)
        assertEquals(listOf(PowerState.ERR, PowerState.ERR), buttons.map { it.getCurrentState() })
        val one = buttons(1).single()
        // With clear = true, even the reply "1" leaves the button at ERR.
        PowerStateHandler.applyButtonState(device(1), one, "1", 0, null, clear = true, updateTimeoutProgress = false, updateTimeoutMillis = false)
        assertEquals(PowerState.ERR, one.getCurrentState())
    }

    @Test
    fun aMomentaryChannelShowsOnThenTurnsOffAfterItsTimeout() {
        val one = device(1)
        val button = buttons(1).single()
        PowerStateHandler.applyButtonState(one, button, "1[1500]", 0, SwitchMode.ON_THEN_OFF, false, false, false)
        // In ON_THEN_OFF mode, "1[1500]" shows progress, while the stored state keeps the
        // bracketed timeout.
        assertEquals(PowerState.PRG, button.getCurrentState())
        assertEquals("1[1500]", one.state[0])
        // Running 1600 ms passes the 1500 ms timeout, so the delayed turn-off has fired and "0"
        // replaces "1" in the stored state.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
        assertEquals(PowerState.OFF, button.getCurrentState())
        assertEquals("0[1500]", one.state[0])
    }
}
