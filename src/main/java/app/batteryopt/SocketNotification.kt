/*
 * The notification icon is always the switched-off socket. The channel icon follows the power
 * state: on, off or error each have a drawable, and any other state gets the unknown one.
 */
package app.batteryopt

import com.brideto.R
import com.brideto.ui.customviews.PowerButtonBase.PowerState

class SocketNotification : PowerNotificationViews() {
    override fun getNotifyIconRes(index: Int): Int {
        return R.drawable.ic_socket2_off
    }

    override fun getChannelIconRes(index: Int): Int {
        return when (getPowerState(index)) {
            PowerState.ON -> R.drawable.ic_socket2_on
            PowerState.OFF -> R.drawable.ic_socket2_off
            PowerState.ERR -> R.drawable.ic_socket2_err
            else -> R.drawable.ic_socket2_unk
        }
    }
}
