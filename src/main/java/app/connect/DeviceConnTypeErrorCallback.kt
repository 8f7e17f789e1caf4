package app.connect

import android.content.Context
import app.connection2.Protocol
import app.net.UdpResponse
import app.ui.extractHost
import com.android.volley.VolleyError
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode

    /**
     * Device connection type error [VolleyError] implementation that handles connection failures.
     *
     * This callback sets the device's connection type to UDP when its stored IP differs
     * from the requested host, and invokes the callback with the error.
     *
     */
    class DeviceConnTypeErrorCallback(private val device: Device,
                                      private val udpResponse: UdpResponse?,
                                      private val context: Context,
                                      private val callback: (UdpResponse?, SwitchMode?, Throwable?, Boolean) -> Unit,
                                      private val mode: SwitchMode?,
    ) : (VolleyError) -> Unit {

        override fun invoke(error: VolleyError) {
            handleDeviceError(error)
        }

        /**
         * A failed request still updates the device to UDP when its host differs from connIp; a
         * null udpResponse counts as a null host.
         */
        private fun handleDeviceError(error: VolleyError) {
            if (device.connIp != udpResponse?.url?.extractHost())
                device.updateConnType(
                    context,
                    type = Protocol.UDP,
                    ip = udpResponse?.url?.extractHost()
                )
            // No try block here: if updateConnType throws, it propagates and this callback is
            // never invoked.
            callback.invoke(null, mode, error, false)
        }
    }
