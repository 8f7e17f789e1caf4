package app.connect

import app.connection2.Protocol
import org.greenrobot.eventbus.EventBus

/**
 * Each call passes Protocol.UDP to EventBus.getDefault().post; the object keeps no state.
 */
object UdpSwitchActionG : () -> Unit {
    override fun invoke() {
        EventBus.getDefault().post(Protocol.UDP)
    }
}
