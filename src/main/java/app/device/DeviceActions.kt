package app.device

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.ui.base.BaseDeviceFragment.Tab
import com.brideto.data.local.db.models.Device
import com.brideto.ui.customviews.PowerButton
import com.brideto.ui.device.patrom.nightlight.NightLightState
import command.CommandSource

/**
 * The night light's commands as its views give them; DeviceActionsDefaults does the work, and
 * each view hands itself in so that its own refreshNotification is the one that redraws.
 */
interface DeviceActions {
    /** Switches the night light on or off, then reads its state back into onResult. */
    fun onPowerToggle(activity: Activity?, context: Context?, page: Tab?, device: Device?, button: PowerButton?, iconId: Int?, confirm: Boolean, connectType: CommandSource?, onResult: ((NightLightState?) -> Unit)?)

    /** Redraws the view that shows the device. */
    fun refreshNotification(context: Context?, device: Device?)

    fun handleClick(activity: Activity?, page: Tab?, device: Device?, confirm: Boolean, connectType: CommandSource?, onAccept: (() -> Unit)?, onReject: (() -> Unit)?, onResult: ((NightLightState?) -> Unit)?): Boolean

    fun showNotification(context: Context?, page: Tab?, device: Device?, button: PowerButton?, iconId: Int?, connectType: CommandSource?, onResult: ((NightLightState?) -> Unit)?)

    fun handleLongClick(activity: Activity?, context: Context?, page: Tab?, device: Device?, confirm: Boolean, connectType: CommandSource?, onAccept: (() -> Unit)?, onReject: (() -> Unit)?, onResult: ((NightLightState?) -> Unit)?): Boolean

    fun bindFragment(fragment: FragmentActivity?, context: Context?, page: Tab?, device: Device?, button: PowerButton?, iconId: Int?, connectType: CommandSource?, onResult: ((NightLightState?) -> Unit)?)

    /** Reads the night light's state and stores it as the device's second state. */
    fun handleUpdate(context: Context?, page: Tab?, device: Device?, confirm: Boolean, connectType: CommandSource?, onAccept: (() -> Unit)? = null, onReject: (() -> Unit)? = null, onResult: ((NightLightState?) -> Unit)? = null): Boolean
}
