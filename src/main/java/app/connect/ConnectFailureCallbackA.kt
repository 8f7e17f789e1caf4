/*
 * Adapts a (response, error) callback to a three-argument callback by inserting the stored
 * SwitchMode between them, passing both values unchanged.
 */
package app.connect

import app.net.UdpResponse
import com.brideto.data.local.models.SwitchMode

class ConnectFailureCallbackA(
    private val callback: (UdpResponse?, SwitchMode?, Throwable?) -> Unit,
    private val mode: SwitchMode,
) : (UdpResponse?, Throwable?) -> Unit {
    override fun invoke(p1: UdpResponse?, p2: Throwable?) = notifyFailure(p1, p2)

    private fun notifyFailure(p1: UdpResponse?, p2: Throwable?) = callback.invoke(p1, mode, p2)
}
