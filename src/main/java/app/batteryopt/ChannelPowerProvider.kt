/*
 * Supplies notification icons and power state for a channel view. The selected channel's icon
 * follows a power state parsed from the device's first state string. Other indexes get a drawable
 * looked up by name from the channel list's icon value.
 */
package app.batteryopt

import com.google.gson.Gson
import com.brideto.R
import com.brideto.data.local.models.ActionType
import com.brideto.ui.customviews.PowerButtonBase.PowerState
import com.brideto.data.remote.Response
import app.remote.ViewMode
import app.ui.isValidJson

class ChannelPowerProvider : PowerNotificationViews() {

    override fun getNotifyIconRes(index: Int): Int {
        val icon = channelList?.get(index)?.icon
        // A null icon yields a name ending in "null". getIdentifier returns 0 when no resource
        // matches, and 0 is also returned when service is null.
        val resName = "@drawable/ic_channel_icon_${icon}"

        return service?.resources?.getIdentifier(
            resName,
            null,
            service!!.packageName
        ) ?: 0
    }

    /**
     * Parses device.state[0] as JSON into Response, and returns ON only when its section equals
     * ViewMode.State. Every other case falls through to ERR, including empty, invalid or throwing
     * input, and the index argument is not used.
     */
    override fun getPowerState(index: Int) : PowerState {
        try {
            val jsonString = device?.state?.get(0)


            if (!jsonString.isNullOrEmpty() && jsonString.isValidJson()) {
                val gson = Gson()
                val response = gson.fromJson(jsonString, Response::class.java)
                if (response.section == ViewMode.State) {
                    return PowerState.ON
                }
            }

        } catch (e: Throwable) { e.printStackTrace() }

        return PowerState.ERR
    }

    override fun getTriggerCode(index: Int): Int? {
        return ActionType.TRIG.code
    }

    override fun getChannelIconRes(index: Int): Int {
        if (index == getChannelIndex()) {
            val powerState = getPowerState(index)

            return when(powerState) {
                PowerState.ERR -> R.drawable.img_power_err
                else -> R.drawable.img_power_on
            }
        }

        return getNotifyIconRes(index)
    }
}
