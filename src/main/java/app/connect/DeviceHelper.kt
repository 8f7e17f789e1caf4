package app.connect

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.connection2.Protocol
import app.net.DeviceConnector
import app.ui.base.BaseDeviceFragment
import com.brideto.data.local.db.models.Device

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
