package app.connect

import android.content.Context
import app.connection2.Protocol
import app.net.UdpResponse
import app.ui.extractHost
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode

    /**
     * Connection response [(String) -> Unit] implementation that updates device connection type.
     *
     * This callback sets the device's connection type to UDP when its stored IP differs
     * from the responding host, and invokes the callback with the response data.
     *
     */
    class DeviceConnTypeResponseCallback(private val device: Device,
                                         private val udpResponse: UdpResponse?,
                                         private val context: Context,
                                         private val callback: (UdpResponse?, SwitchMode?, Throwable?, Boolean) -> Unit,
                                         private val url: String,
                                         private val mode: SwitchMode?,
    ) : (String) -> Unit {

        override fun invoke(response: String) {
            handleDeviceResponse(response)
        }

        private fun handleDeviceResponse(response: String) {
            try {
                // The stored connection is switched to UDP only when the responding host differs
                // from device.connIp. A null udpResponse gives a null host, so a device with a
                // non-null connIp is updated with connIp null.
                if (device.connIp != udpResponse?.url?.extractHost())
                    device.updateConnType(
                        context,
                        type = Protocol.UDP,
                        ip = udpResponse?.url?.extractHost()
                    )
            } catch (e: Throwable) {
                e.printStackTrace()
                callback.invoke(null, mode, e, false)
                return
            }
            // Uses the constructor url, not udpResponse.url, and runs after the update.
            callback.invoke(UdpResponse(url, response),
                mode, null, false)
        }
    }
