package app.connect

import app.connection2.Protocol
import org.greenrobot.eventbus.EventBus

/**
 * Passes Protocol.UDP to EventBus.getDefault().post on each invoke, the same call as UdpSwitchActionG.
 */
object UdpSwitchActionS : () -> Unit {
    override fun invoke() {
        EventBus.getDefault().post(Protocol.UDP)
    }
}
