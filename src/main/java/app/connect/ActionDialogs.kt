package app.connect

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.connection2.ConnectionState
import app.connection2.Protocol
import app.net.ConnectionChecker
import app.net.DeviceConnector
import app.net.RequestBuilder
import app.net.UdpResponse
import app.remote.ViewMode
import app.security.TimedAction
import app.ui.base.BaseDeviceFragment.Tab
import app.ui.runOnMainThread
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode
import com.brideto.data.remote.Response
import com.brideto.ui.customviews.PowerButton
import com.brideto.ui.customviews.PowerButtonBase
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse
import command.CommandSource
import org.json.JSONArray
import org.json.JSONObject

/**
 * The channel commands of the device screens. A command goes to one channel of a device: the
 * action code given, or the one the channel's click action and the button's state give (1 off,
 * 2 on, 3 toggle, 4 or 5 on then off). A device on the LAN or a demo device gets the command
 * packet, one reached over the internet the MQTT request "Control" CMD 2; a command with values
 * (a control center's function) goes as Control?CMD=2 to the device's address. The reply reaches
 * onResult as (state, address, the channel's click action, whether the reply ends the command).
 * Screens and dialogs implement this interface; ChannelActions serves the callers that don't.
 */
interface ActionDialogs {

    /** Runs a function with its values: position is the clicked item, channelId the function. */
    fun showChannelPicker(activity: FragmentActivity, tab: Tab, position: Int, channelId: Int, action: Int?, values: Map<String, String>, device: Device, button: PowerButtonBase, mode: CommandSource, onStart: (() -> Unit)?, onError: (() -> Unit)?, onResult: ((state: String, url: String, SwitchMode, isComplete: Boolean) -> Unit)?) =
        ChannelActions.send(activity, tab, channelId, action, values, device, button, mode, onStart, onError, onResult)

    fun startChannelAction(activity: FragmentActivity, context: Context, position: Int, channelId: Int, action: Int?, values: Map<String, String>, device: Device, button: PowerButtonBase, mode: CommandSource, restartTimers: Boolean, doHistory: Boolean, onStart: (() -> Unit)?, onResult: ((state: String, url: String, SwitchMode, isComplete: Boolean) -> Unit)?) =
        ChannelActions.send(context, Tab.UNKNOWN, channelId, action, values, device, button, mode, onStart, null, onResult)

    /** A click on a channel's button. */
    fun openChannelSetup(activity: FragmentActivity, tab: Tab, channelIndex: Int, action: Int?, device: Device, button: PowerButtonBase, mode: CommandSource, onStart: (() -> Unit)?, onError: (() -> Unit)?, onResult: ((state: String, url: String, SwitchMode, isComplete: Boolean) -> Unit)?) =
        dismissChannelActions(activity, tab, channelIndex, action, device, button, mode, onStart, onError, onResult)

    /** Sends a command to a channel; no activity or button is needed. */
    fun dismissChannelActions(context: Context?, tab: Tab, channelIndex: Int, action: Int?, device: Device?, button: PowerButtonBase? = null, mode: CommandSource, onStart: (() -> Unit)? = null, onError: (() -> Unit)? = null, onResult: ((state: String, url: String, SwitchMode, isComplete: Boolean) -> Unit)? = null) {
        if (context == null || device == null) onError?.invoke()
        else ChannelActions.send(context, tab, channelIndex, action, null, device, button, mode, onStart, onError, onResult)
    }

    /**
     * A long click on a channel's button opens the device's home security mode, when the screen
     * has it. Returns whether anything opened.
     */
    fun showChannelOptionMenu(activity: FragmentActivity, context: Context, tab: Tab, channelIndex: Int, device: Device, button: PowerButton, mode: CommandSource, onStart: (() -> Unit)?, onError: (() -> Unit)?, onStateChanged: ((String, SwitchMode) -> Unit)?): Boolean {
        val timedAction = this as? TimedAction ?: return false
        onStart?.invoke()
        timedAction.onPowerClick(activity, tab, device, button, null) {
            onStateChanged?.invoke(device.state.getOrNull(0) ?: "", device.channels?.getOrNull(channelIndex)?.clickAction ?: SwitchMode.TOGGLE_ON_OFF)
        }
        return true
    }

    fun runChannelCommand(context: Context, tab: Tab, channelIndex: Int, channelId: Int, action: Int?, device: Device, button: PowerButtonBase, mode: CommandSource, onStart: (() -> Unit)?, onError: (() -> Unit)?, onResult: ((state: String, url: String, SwitchMode, isComplete: Boolean) -> Unit)?) =
        dismissChannelActions(context, tab, channelId, action, device, button, mode, onStart, onError, onResult)

    fun setChannelState(activity: FragmentActivity, tab: Tab, channelIndex: Int, device: Device, button: PowerButton, mode: CommandSource, onStart: (() -> Unit)?, onError: (() -> Unit)?, onStateChanged: ((String, SwitchMode) -> Unit)?) {
        if (!showChannelOptionMenu(activity, activity, tab, channelIndex, device, button, mode, onStart, onError, onStateChanged)) onError?.invoke()
    }

    /** The entry points; a host that is no ActionDialogs gets the interface's own behaviour. */
    object ChannelActions : ActionDialogs {

        private fun of(host: Any?): ActionDialogs = host as? ActionDialogs ?: this

        /** A click on a channel's button, from a screen. */
        fun showChannelActions(frg: Any?, activity: FragmentActivity?, tab: Tab, channel: Int, action: Int?, device: Device?, button: PowerButtonBase?, onStart: (() -> Unit)? = null, onError: (() -> Unit)? = null, onResult: ((String, String, SwitchMode, Boolean) -> Unit)? = null) {
            if (activity != null && device != null && button != null) of(frg).openChannelSetup(activity, tab, channel, action, device, button, CommandSource.APP, onStart, onError, onResult)
            else of(frg).dismissChannelActions(activity, tab, channel, action, device, button, CommandSource.APP, onStart, onError, onResult)
        }

        /** A control center's function: position in the list, the function's id, action and values. */
        fun showChannelActions(frg: Any?, activity: FragmentActivity?, tab: Tab, position: Int, channelId: Int, action: Int?, values: Map<String, String>, device: Device?, button: PowerButtonBase?, onStart: (() -> Unit)? = null, onError: (() -> Unit)? = null, onResult: ((String, String, SwitchMode, Boolean) -> Unit)? = null) {
            if (activity == null || device == null) onError?.invoke()
            else if (button != null) of(frg).showChannelPicker(activity, tab, position, channelId, action, values, device, button, CommandSource.APP, onStart, onError, onResult)
            else send(activity, tab, channelId, action, values, device, null, CommandSource.APP, onStart, onError, onResult)
        }

        fun showChannelDialog(frg: Any?, activity: FragmentActivity?, tab: Tab, channel: Int, action: Int?, device: Device?, button: PowerButtonBase?, onStart: (() -> Unit)? = null, onError: (() -> Unit)? = null, onResult: ((String, String, SwitchMode, Boolean) -> Unit)? = null) =
            showChannelActions(frg, activity, tab, channel, action, device, button, onStart, onError, onResult)

        /** A long click on a channel's button. */
        fun showChannelMenu(frg: Any?, activity: FragmentActivity?, tab: Tab, channel: Int, device: Device?, button: PowerButtonBase?, onStart: (() -> Unit)? = null, onError: (() -> Unit)? = null, onResult: ((String, SwitchMode) -> Unit)? = null) {
            if (activity == null || device == null || button !is PowerButton) onError?.invoke()
            else of(frg).setChannelState(activity, tab, channel, device, button, CommandSource.APP, onStart, onError, onResult)
        }

        /** A command from a notification's button: action to channel index. */
        fun showChannelSettings(frg: Any?, context: Context?, page: Tab, index: Int, action: Int?, iconId: Int?, device: Device?, channel: CommandSource, onResult: ((String, String, SwitchMode, Boolean) -> Unit)? = null) =
            of(frg).dismissChannelActions(context, page, index, action, device, null, channel, null, null, onResult)

        internal fun send(context: Context, tab: Tab, channel: Int, action: Int?, values: Map<String, String>?, device: Device, button: PowerButtonBase?, source: CommandSource, onStart: (() -> Unit)?, onError: (() -> Unit)?, onResult: ((String, String, SwitchMode, Boolean) -> Unit)?) {
            // The child lock blocks the app's commands to every device but the demo ones (APP_IS_LOCKED is posted).
            if (ConnectionChecker.isConnectionBlocked(context as? Activity, device)) return
            val switchMode = device.channels?.firstOrNull { it.id == channel }?.clickAction ?: SwitchMode.TOGGLE_ON_OFF
            val code = action ?: switchMode.code(device, button?.isPowerOn(channel)).toInt()
            val fail = { runOnMainThread { onError?.invoke() } }
            val done = { state: String, url: String ->
                runOnMainThread {
                    device.updateState(state, notifyEvent = false)
                    onResult?.invoke(state, url, switchMode, false)
                }
            }
            val command = mutableMapOf<String, Any>("CMD" to 2, "ch" to channel, "action" to code).apply { values?.let { putAll(it) } }
            val sendBy: (Protocol?) -> Unit = { protocol ->
                when {
                    protocol == Protocol.MQTT && !device.isDemo -> DeviceConnector.sendMqtt(context, true, device, MqttRequest("Control", command), onResponse = { reply: MqttResponse ->
                        done(JSONObject().put("section", reply.section).put("data", reply.arr ?: JSONArray()).toString(), "")
                    }, onError = { fail() })
                    values != null -> RequestBuilder(context).setUrl("http://${device.connIp}/Control?").apply {
                        command.forEach { (key, value) -> addParam(key, value.toString()) }
                    }.send({ done(it, "http://${device.connIp}/") }, { fail() })
                    else -> {
                        DeviceConnector.sendCommand(context, device, DeviceConnector.packet(device, 1, 1, code.toByte(), channel.toByte())) { response: UdpResponse?, throwable: Throwable? ->
                            if (response == null || throwable != null) fail() else done(stateOf(device, response.response), response.url)
                        }
                    }
                }
            }
            onStart?.invoke()
            if (device.isDemo) sendBy(Protocol.UDP)
            else ConnMngr.createForActivity(context as? Activity).connect(device, tab, commandFrom = source) { state, protocol ->
                when (state) {
                    ConnectionState.CONNECTED, ConnectionState.NOT_FOUNDE, ConnectionState.UNKNOWN_ERROR -> sendBy(protocol ?: device.connType)
                    else -> Unit
                }
            }
        }

        /**
         * A command packet is answered with the channels' states as digits, "0101". A device of
         * one channel keeps that form; the others get it as the State response their screens read.
         */
        fun stateOf(device: Device?, reply: String): String {
            if ((device?.channels?.size ?: 0) <= 1 || reply.isEmpty() || reply.any { !it.isDigit() }) return reply
            return Response(ViewMode.State, reply.mapIndexed { i, c -> Response.Data(channel = i, powerState = c.digitToInt()) }).toJsonString()
        }
    }
}
