/*
 * Carries out each DeviceActions call for the night light, taking the DeviceActions object first
 * so that calls routed back through it reach the view's own overrides. A toggle sends the switch
 * packet, then reads the state with handleUpdate. handleUpdate parses the JSON answer, stores it
 * and reports it on the main thread. Clicks, notifications and fragments end in onPowerToggle; the
 * long click only reads the state.
 */
package app.device

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.batteryopt.NotifyHelper
import app.net.DeviceConnector
import app.net.UdpResponse
import app.ui.base.BaseDeviceFragment.Tab
import app.ui.runOnMainThread
import com.brideto.App
import com.brideto.data.local.db.models.Device
import com.brideto.ui.customviews.PowerButton
import com.brideto.ui.device.patrom.nightlight.NightLightState
import com.google.gson.Gson
import command.CommandSource

/**
 * What the night light's commands do. The night light answers packets of group 2 (action 1 off,
 * 2 on, 3 toggle) and gives its state as JSON to group 3, action 6; the state is kept as the
 * device's second state.
 */
object DeviceActionsDefaults {

    fun onPowerToggle(actions: DeviceActions, activity: Activity?, context: Context?, page: Tab?, device: Device?, button: PowerButton?, iconId: Int?, confirm: Boolean, connectType: CommandSource?, onResult: ((NightLightState?) -> Unit)?) {
        // The activity is preferred over context; with neither, or with no device, the caller gets
        // null at once and no packet is sent.
        val ctx = activity ?: context
        if (ctx == null || device == null) {
            onResult?.invoke(null)
            return
        }
        button?.setProgress()
        // The header [1, 2, 3, 0] is padded with zeros to 15 bytes and then followed by the
        // serial's digits, so serial 12345678 makes a 23-byte packet.
        DeviceConnector.sendCommand(ctx, device, DeviceConnector.packet(device, 1, 2, 3, 0)) { _: UdpResponse?, throwable: Throwable? ->
            if (throwable != null) runOnMainThread { button?.setError(); onResult?.invoke(null) }
            else handleUpdate(actions, ctx, page, device, confirm, connectType, null, null) { state ->
                button?.setStateFromBoolean(state?.power == "1")
                // The toggle's own reply is not read: the state passed on comes from the follow-up
                // read, and is null when that read failed.
                onResult?.invoke(state)
            }
        }
    }

    fun refreshNotification(actions: DeviceActions, context: Context?, device: Device?) {
        NotifyHelper.onScreenOn2(context)
    }

    fun handleClick(actions: DeviceActions, activity: Activity?, page: Tab?, device: Device?, confirm: Boolean, connectType: CommandSource?, onAccept: (() -> Unit)?, onReject: (() -> Unit)?, onResult: ((NightLightState?) -> Unit)?): Boolean {
        // The activity serves as both activity and context, with no button or icon, so only the
        // callbacks show the outcome.
        actions.onPowerToggle(activity, activity, page, device, null, null, confirm, connectType) { state ->
            if (state == null) onReject?.invoke() else onAccept?.invoke()
            onResult?.invoke(state)
        }
        // True means only that a toggle was started; its result arrives later through the
        // callbacks.
        return device != null
    }

    fun showNotification(actions: DeviceActions, context: Context?, page: Tab?, device: Device?, button: PowerButton?, iconId: Int?, connectType: CommandSource?, onResult: ((NightLightState?) -> Unit)?) =
        actions.onPowerToggle(null, context, page, device, button, iconId, false, connectType, onResult)

    fun handleLongClick(actions: DeviceActions, activity: Activity?, context: Context?, page: Tab?, device: Device?, confirm: Boolean, connectType: CommandSource?, onAccept: (() -> Unit)?, onReject: (() -> Unit)?, onResult: ((NightLightState?) -> Unit)?): Boolean =
        actions.handleUpdate(activity ?: context, page, device, confirm, connectType, onAccept, onReject, onResult)

    fun bindFragment(actions: DeviceActions, fragment: FragmentActivity?, context: Context?, page: Tab?, device: Device?, button: PowerButton?, iconId: Int?, connectType: CommandSource?, onResult: ((NightLightState?) -> Unit)?) =
        actions.onPowerToggle(fragment, context, page, device, button, iconId, false, connectType, onResult)

    fun handleUpdate(actions: DeviceActions, context: Context?, page: Tab?, device: Device?, confirm: Boolean, connectType: CommandSource?, onAccept: (() -> Unit)?, onReject: (() -> Unit)?, onResult: ((NightLightState?) -> Unit)?): Boolean {
        if (context == null || device == null) return false
        DeviceConnector.sendCommand(context, device, DeviceConnector.packet(device, 1, 3, 6, 0)) { response: UdpResponse?, throwable: Throwable? ->
            val state = try {
                // A failed send, an answer that isn't valid JSON for NightLightState, or any
                // exception thrown while parsing gives null.
                if (throwable == null) Gson().fromJson(response?.response, NightLightState::class.java) else null
            } catch (e: Throwable) {
                null
            }
            if (state != null) {
                // Keeps the first state slot as it was (null when the array is empty) and replaces
                // the second with the state as JSON.
                device.state = arrayOf(device.state.getOrNull(0), Gson().toJson(state))
                App.database?.deviceDao?.update(device)
            }
            runOnMainThread {
                if (state == null) onReject?.invoke() else onAccept?.invoke()
                onResult?.invoke(state)
            }
        }
        // True once the read is sent; false only when context or device is missing, and then no
        // callback runs.
        return true
    }
}
