/*
 * Supplies switch drawables and two button ids. The notification icon is always off, while the
 * channel icon shows on or off by power state, with the error drawable for every other state.
 */
package app.batteryopt

import com.brideto.R
import com.brideto.ui.customviews.PowerButtonBase.PowerState

class SwitchNotification : PowerNotificationViews() {
    /**
     * Only two button views are returned, so the notification offers power buttons for indexes 0
     * and 1.
     */
    private var iconIds: Array<Int> = arrayOf(R.id.imgbNtfyPower0, R.id.imgbNtfyPower1)

    override fun getNotifyIconRes(index: Int): Int {
        return R.drawable.ic_switch_off
    }

    override fun getChannelIconRes(index: Int): Int {
        return when (getPowerState(index)) {
            PowerState.ON -> R.drawable.ic_switch_on
            PowerState.OFF -> R.drawable.ic_switch_off
            else -> R.drawable.ic_switch_err
        }
    }

    override fun getButtonIds(): Array<Int> {
        return iconIds
    }
}
