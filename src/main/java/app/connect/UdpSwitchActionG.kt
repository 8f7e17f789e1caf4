package app.connect

import app.connection2.Protocol
import ta.c_2

/**
 * Each call passes Protocol.UDP to c_2.d().m; the object keeps no state.
 */
object UdpSwitchActionG : () -> Unit {
    override fun invoke() {
        c_2.d().m(Protocol.UDP)
    }
}
