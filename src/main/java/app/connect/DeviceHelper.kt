package app.connect

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.connection2.ConnectionState
import app.connection2.Protocol
import app.net.DeviceConnector
import app.ui.base.BaseDeviceFragment
import app.ui.runOnMainThread
import com.brideto.data.local.db.models.Device
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.connection.mqtt.MqttRequest
import command.CommandSource

/**
 * Device communication for the screens that take it on (battery protection); the device screens
 * fetch their state through ConnectActions and refreshDevice, i.e. DeviceConnector.connect.
 */
interface DeviceHelper {

    object ConnectActions {
        fun connect(
            frg: Fragment,
            activity: FragmentActivity?,
            tab: BaseDeviceFragment.Tab,
            device: Device?,
            refresh: Boolean,
            onLoading: () -> Unit,
            onError: () -> Unit,
            onResponse: (String, Protocol) -> Unit
        ): Boolean = DeviceConnector.connect(frg, activity, tab, device, refresh, onLoading, onError, onResponse)

        fun refreshConnection(
            frg: Fragment,
            activity: FragmentActivity?,
            connection: BaseDeviceFragment.Tab,
            device: Device?,
            manual: Boolean,
            onRetry: () -> Unit,
            onError: () -> Unit,
            onSuccess: (String, Protocol) -> Unit
        ): Boolean = DeviceConnector.connect(frg, activity, connection, device, manual, onRetry, onError, onSuccess)

        /**
         * The device's state for a view with no screen (the control notification): asked as a
         * command is sent (ActionDialogs.ChannelActions), over MQTT or as the UDP state request,
         * and stored as the device's first state before onResponse.
         */
        fun requestRefresh(
            host: Any?,
            context: Context?,
            page: BaseDeviceFragment.Tab,
            device: Device?,
            showError: Boolean,
            channel: CommandSource,
            onResponse: ((String) -> Unit)? = null,
            onError: ((Protocol?, Throwable?) -> Unit)? = null
        ) {
            if (context == null || device == null) return
            val done = { state: String -> runOnMainThread { device.updateState(state); onResponse?.invoke(state) } }
            val fail = { protocol: Protocol?, t: Throwable? -> runOnMainThread { onError?.invoke(protocol, t) } }
            val ask: (Protocol?) -> Unit = { protocol ->
                if (protocol == Protocol.MQTT && !device.isDemo) DeviceConnector.sendMqtt(context, false, device, MqttRequest.getState,
                    onResponse = { done(it.obj?.toString() ?: it.arr?.toString() ?: it.str ?: "") }, onError = { fail(protocol, it) })
                else DeviceConnector.sendUdpRequest(context, device) { response ->
                    if (response == null) fail(Protocol.UDP, null) else done(ActionDialogs.ChannelActions.stateOf(device, response.response))
                }
            }
            if (device.isDemo) ask(Protocol.UDP)
            else ConnMngr.createForActivity(context as? Activity).connect(device, page, commandFrom = channel) { state, protocol ->
                if (state != ConnectionState.CONNECTING) ask(protocol ?: device.connType)
            }
        }
    }

    object CONNECT_ROUTE {
        fun Fragment.connect(
            activity: FragmentActivity?,
            tab: BaseDeviceFragment.Tab,
            device: Device?,
            immediate: Boolean,
            beforeHandshake: () -> Unit,
            failCallables: () -> Unit,
            successCallables: (String, Protocol) -> Unit
        ): Boolean = DeviceConnector.connect(this, activity, tab, device, immediate, beforeHandshake, failCallables, successCallables)
    }

    companion object {
        fun refreshDevice(
            frg: Fragment,
            activity: FragmentActivity?,
            tab: BaseDeviceFragment.Tab,
            device: Device?,
            fromTopMenu: Boolean,
            onMqttOnline: () -> Unit,
            okToUpdate: () -> Unit,
            stm32BootloaderFlash: (String, Protocol) -> Unit
        ): Boolean = DeviceConnector.connect(frg, activity, tab, device, fromTopMenu, onMqttOnline, okToUpdate, stm32BootloaderFlash)
    }
}
