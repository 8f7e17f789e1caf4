package app.connect

import app.connection2.Protocol
import ta.c_2

/**
 * Passes Protocol.UDP to c_2.d().m on each invoke, the same call as UdpSwitchActionG.
 */
object UdpSwitchActionS : () -> Unit {
    override fun invoke() {
        c_2.d().m(Protocol.UDP)
    }
}
