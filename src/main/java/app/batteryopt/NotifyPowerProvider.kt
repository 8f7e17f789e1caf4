/*
 * Maps two notification power buttons to drawables. Index 1 shows a drop icon that follows its own
 * power state. Index 2 shows a cooler icon whose on or off form follows state 0 and whose high or
 * low variant follows state 2. Other indexes defer to PowerNotificationViews.
 */
package app.batteryopt

import com.brideto.R
import com.brideto.ui.customviews.PowerButtonBase.PowerState

class NotifyPowerProvider : PowerNotificationViews() {

    private val powerIds = arrayOf(
        R.id.imgbNtfyPower1,
        R.id.imgbNtfyPower2,
        R.id.imgbNtfyPower0
    )

    override fun getNotifyIconRes(index: Int): Int {
        return when(index) {
            1 -> R.drawable.ic_drop_off
            2 -> {
                // Only the high or low variant is chosen here, always in its off form.
                val powerState1 = getPowerState(2)

                if (powerState1 == PowerState.ON)
                    R.drawable.ic_cooler_high_off
                else
                    R.drawable.ic_cooler_low_off
            }
            else -> super.getNotifyIconRes(index)
        }
    }

    override fun getChannelIconRes(index: Int): Int {
        if (index == 1) {
            val powerState = getPowerState(1)

            return when(powerState) {
                PowerState.ON -> R.drawable.ic_drop_on
                PowerState.OFF -> R.drawable.ic_drop_off
                else -> R.drawable.ic_drop_err
            }
        } else if (index == 2) {
            val powerState0 = getPowerState(0)
            val powerState1 = getPowerState(2)

            // Example: state 0 ON and state 2 OFF give ic_cooler_low_on, while any state 0 other
            // than ON or OFF gives ic_cooler_high_err whatever state 2 is.
            return when(powerState0) {
                PowerState.ON ->
                    if (powerState1 == PowerState.ON)
                        R.drawable.ic_cooler_high_on
                    else
                        R.drawable.ic_cooler_low_on

                PowerState.OFF ->
                    if (powerState1 == PowerState.ON)
                        R.drawable.ic_cooler_high_off
                    else
                        R.drawable.ic_cooler_low_off

                else ->
                    R.drawable.ic_cooler_high_err
            }
        }

        return super.getChannelIconRes(index)
    }

    override fun getButtonIds() : Array<Int> {
        return powerIds
    }
}
