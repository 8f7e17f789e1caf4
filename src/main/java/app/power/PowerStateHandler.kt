/*
 * Applies a device's power state to on-screen power buttons, either from a JSON Response covering
 * all channels or from a compact "<power>[<timeout>]" string for one button. Both methods choose
 * the raw state the same way: nothing when clear is set, otherwise the payload, otherwise the
 * device's first stored state. In ON_THEN_OFF mode, when updateTimeoutProgress is false, the
 * target channel is marked on, saved and shown in progress, and a delayed task later saves it as
 * off and turns the button off. Any exception is printed and swallowed.
 */
package app.power

import app.remote.ViewMode
import app.ui.isValidJson
import app.ui.runDelayed
import com.google.gson.Gson
import com.brideto.App
import com.brideto.data.local.db.DB
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.SwitchMode
import com.brideto.data.remote.Response
import com.brideto.ui.customviews.PowerButton

internal object PowerStateHandler {

    fun applyDeviceState(
        device: Device?,
        powerButtons: List<PowerButton?>?,
        payload: String?,
        id: Int?,
        switchMode: SwitchMode?,
        clear: Boolean,
        updateTimeoutProgress: Boolean,
        updateTimeoutMillis: Boolean
    ) {
        // clear takes precedence over the payload; with no payload, a missing stored state becomes
        // an empty string, which the next check reports as an error.
        val rawState = if (clear) null else payload ?: device?.state?.getOrNull(0).orEmpty()

        try {
            if (rawState.isNullOrEmpty() || !rawState.isValidJson()) {
                if (id != null) {
                    // With an id, only that button shows the error; without one, every button
                    // does.
                    powerButtons?.get(id)?.setError()
                } else {
                    powerButtons?.forEach { it?.setError() }
                }
                return
            }

            val json = Gson().fromJson(rawState, Response::class.java)
            if (json.section == ViewMode.State) {
                if (switchMode == SwitchMode.ON_THEN_OFF && !updateTimeoutProgress) {
                    // An id is required on this path; a null id throws here, and the outer catch
                    // prints it.
                    val timeoutMillis = Channel.clampDelayMillis(json.data[id!!].triggerTimeout)

                    device?.channels?.forEachIndexed { i, _ ->
                        if (id != i) {
                            // Other channels simply mirror the response, while the triggered
                            // channel is forced on and saved before the delayed switch-off is
                            // scheduled.
                            powerButtons?.get(i)?.setStateFromInteger(json.powerStateOf(i))
                        } else {
                            powerButtons?.get(id)?.setProgress(true)
                            json.data[id].powerState = 1
                            device.updateState(json.toJsonString())

                            // Switch the channel back off once the trigger timeout has passed
                            runDelayed(timeoutMillis) {
                                try {
                                    val focused = App.database
                                    // The device is read again from the database by its ssid, so
                                    // the off write is built on the state stored when the delay
                                    // ends.
                                    val dev = focused?.deviceDao?.findByIp(device.ssid)
                                    val response = Gson().fromJson(dev!!.state[0], Response::class.java)
                                    response.data[id].powerState = 0
                                    dev.updateState(response.toJsonString())
                                    powerButtons?.get(i)?.turnOff()
                                } catch (throwable: Throwable) {
                                    throwable.printStackTrace()
                                }
                            }
                        }
                    }
                } else {
                    // Outside the triggered-timeout path, each button takes the power value at its
                    // own index.
                    powerButtons?.forEachIndexed { index, powerButton ->
                        powerButton?.setStateFromInteger(json.powerStateOf(index))
                    }
                }
            }

            // This runs for every valid Response, including ones whose section is not State.
            DB.applyResponseTimeouts(device, json)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    fun applyButtonState(
        device: Device?,
        powerButton: PowerButton?,
        payload: String?,
        id: Int?,
        switchMode: SwitchMode?,
        clear: Boolean,
        updateTimeoutProgress: Boolean,
        updateTimeoutMillis: Boolean
    ) {
        val state = if (clear) null else payload ?: device?.state?.getOrNull(0).orEmpty()

        try {
            if (state.isNullOrEmpty()) {
                powerButton?.setError()
                return
            }

            if (switchMode == SwitchMode.ON_THEN_OFF && !updateTimeoutProgress) {
                // State is stored as "<power>[<timeoutMillis>]"
                val start = state.indexOf("[")
                val end = state.indexOf("]")
                val timeout = try {
                    // For example, "1[1500]" yields 1500; if the bracketed text is not a number or
                    // the brackets are out of order, the timeout falls back to 500.
                    state.substring(start + 1, end).toLong()
                } catch (throwable: Throwable) {
                    500L
                }

                // The unclamped timeout is kept in the saved text, while only the wait below is
                // clamped.
                device?.updateState("1[$timeout]")
                powerButton?.setProgress(true)

                runDelayed(Channel.clampDelayMillis(timeout)) {
                    try {
                        device?.updateState("0[$timeout]")
                        powerButton?.turnOff()
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                    }
                }
            } else {
                // Only the first character carries the power value, so "1[500]" is read as '1'.
                powerButton?.setStateFromChar(state[0])
            }

            DB.saveTimeoutFromName(device, state)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }
}
