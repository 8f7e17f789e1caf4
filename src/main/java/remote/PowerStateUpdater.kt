/*
 * Turns a device state JSON string into power-button displays and stored device state. A caller
 * passes the button list and one of three inputs: a fresh JSON body, no body (the device's first
 * stored state is used), or clear (all or one button shows an error). When one channel index is
 * targeted, that channel is marked on with powerState 1 and saved. A delayed task later reloads
 * the device from the database, marks the channel off and turns its button off. Without a target,
 * every channel's button simply mirrors its parsed power state.
 */
package remote

import com.google.gson.Gson
import com.brideto.App
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.SwitchMode
import com.brideto.data.remote.Response
import com.brideto.ui.customviews.PowerButton
import app.remote.ViewMode
import app.ui.isValidJson
import app.ui.postDelayed

object PowerStateUpdater {
    fun applyState(
        device: Device?,
        buttons: List<PowerButton?>?,
        stateJson: String?,
        index: Int?,
        mode: SwitchMode?,
        clear: Boolean,
        skipChannels: Boolean,
        force: Boolean
    ) {
        // Clear overrides any supplied JSON, so a clear call always ends in the error branch
        // below.
        val state = when {
            clear -> null
            // Yields an empty string when the device or its state list is missing, which is
            // handled like invalid input.
            stateJson == null -> device?.state?.getOrNull(0) ?: ""
            else -> stateJson
        }
        try {
            if (!state.isNullOrEmpty() && isValidJson(state)) {
                Gson().fromJson(state, Response::class.java).let {
                    // Another section, skipChannels, or a null device leaves every button
                    // untouched even though the JSON parsed.
                    if (it.section == ViewMode.State && !skipChannels && device != null) {
                        device.channels?.forEachIndexed { i, item ->
                            if (index != null && index == i) {
                                buttons?.get(index)?.setProgress(true)
                                // Writes into the parsed data by channel position, so data must
                                // hold an entry at the targeted index; otherwise the throw is
                                // caught and printed by the outer handler.
                                it.data[index].powerState = 1
                                device.updateState(it.toJsonString())
                                // Switch the channel back off once its timeout has passed
                                postDelayed(Channel.floatSecondsToMillis(item.timeout)) {
                                    try {
                                        // Re-reads the device by its ssid instead of reusing the
                                        // captured object, so the off-write starts from whatever
                                        // state was stored last; a missing row throws at the
                                        // non-null assertion and lands in the catch.
                                        App.database?.deviceDao
                                            ?.findByIp(device.ssid)!!
                                            .run {
                                                Gson()
                                                    .fromJson(this.state!![0], Response::class.java)
                                                    .let { st ->
                                                        st.data[index].powerState = 0
                                                        updateState(st.toJsonString())
                                                    }
                                                // Here i equals index, since this branch only runs
                                                // for the matching channel.
                                                buttons?.get(i)?.turnOff()
                                            }
                                    } catch (t: Throwable) {
                                        t.printStackTrace()
                                    }
                                }
                            } else buttons?.get(i)?.setStateFromInteger(it.powerStateOf(i))
                        }
                    }
                }
            } else if (index != null) {
                // Empty or invalid state with a target marks only that button as failed; with no
                // target, every button is marked.
                buttons?.get(index)?.setError()
            } else {
                buttons?.forEach { it?.setError() }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
