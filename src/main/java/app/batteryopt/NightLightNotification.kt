/*
 * Builds notification bitmaps and icons for a night-light device, and handles its notification
 * button presses. Only channel 1 is drawn from the device state, which is a JSON string parsed
 * into NightLightState; for other indexes the state and icon-resource methods use the base class,
 * and the bitmap and icon methods return null. getPowerState turns the parsed power and mode into
 * a PowerState, and getChannelIconRes, getChannelBitmap and getChannelIcon use it to pick a
 * drawable and tint it. Button presses schedule delayed refreshes through a Runnable kept in a
 * companion field that all instances share. The DeviceActions overrides pass this instance on to
 * DeviceActionsDefaults.
 */
package app.batteryopt

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.FragmentActivity
import app.connect.ActionDialogs
import app.connect.ConnectType
import app.connect.DeviceHelper
import app.device.DeviceActions
import app.device.DeviceActionsDefaults
import app.ui.StringUtils
import app.ui.getColor as getColorCompat
import app.ui.postDelayed
import app.ui.removeCallbacks
import app.ui.runDelayed
import app.ui.tintBitmap
import app.ui.base.BaseDeviceFragment
import com.google.gson.Gson
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.ui.customviews.PowerButton
import com.brideto.ui.customviews.PowerButtonBase.PowerState
import com.brideto.ui.device.patrom.nightlight.NightLightState

class NightLightNotification : PowerNotificationViews(), DeviceActions {
    companion object {
        /**
         * Holds the most recently scheduled notification redraw, so the next press on any instance
         * can cancel it before posting a new one.
         */
        private var pendingRunnable: Runnable? = null
    }

    /**
     * Only index 1 gets a bitmap: the unknown night-light drawable at 100×100, tinted with the
     * power-off color. Any throw returns null, such as a null service or a missing drawable.
     */
    override fun getNotifyBitmap(index: Int): Bitmap? {
        return if (index == 1) {
            return try {
                val notifyIcon = ContextCompat.getDrawable(service!!, R.drawable.img_nightlight_unk)!!
                val bitmap = notifyIcon.toBitmap(100, 100)
                val color = service?.getColorCompat(R.color.colorNtfyPowerOff) ?: Color.GRAY
                tintBitmap(bitmap, color)
                bitmap
            } catch (e: Throwable) {
                null
            }
        } else {
            null
        }
    }

    override fun getNotifyIcon(index: Int): Icon? {
        // android.graphics.drawable.Icon exists only from API 23, so older devices get null here
        // and must rely on the bitmap methods.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null
        }
        return if (index == 1) {
            val ic = IconCompat.createWithResource(service!!, R.drawable.img_nightlight_unk)
            val color = service?.getColorCompat(R.color.colorNtfyPowerOff) ?: Color.GRAY
            ic.setTint(color)
            ic.toIcon(service)
        }
        else {
            null
        }
    }

    /**
     * For index 1, the JSON in device.state[1] is parsed and "power" decides on or off; when on,
     * "mode" chooses the effect. For example, power "1" with mode "2" gives NL_BLINK, and power
     * "0" gives OFF whatever the mode. Modes 0 and 1 both mean constant, and any other mode is
     * ERR. A null device, null power or mode, or bad JSON throws inside the try and becomes ERR.
     */
    override fun getPowerState(index: Int): PowerState {
        return if (index == 1) {
            try {
                val gson = Gson()
                val state = gson.fromJson(device!!.state[index], NightLightState::class.java)
                val stateId = StringUtils.toIntOrZero(state.power!!)
                return if (stateId == 1) {
                    when (StringUtils.toIntOrZero(state.mode!!)) {
                        0, 1 -> PowerState.NL_CONSTANT
                        2 -> PowerState.NL_BLINK
                        3 -> PowerState.NL_CHRISTMAS
                        4 -> PowerState.NL_RAINBOW
                        else -> PowerState.ERR
                    }
                } else PowerState.OFF
            } catch (e: Throwable) {
                PowerState.ERR
            }
        } else {
            super.getPowerState(index)
        }
    }

    /**
     * The state is parsed once here for its color, and getChannelIconRes parses it again through
     * getPowerState to pick the drawable. The tint then depends on the state: gray when off, red
     * on error, the device's own color for blink and constant. Rainbow and Christmas keep the
     * drawable's colors.
     */
    override fun getChannelBitmap(index: Int): Bitmap? {
        return if (index == 1) {
            return try {
                val gson = Gson()
                // state is read only in the blink/constant branch, and getPowerState reaches those
                // states only after parsing this same string without error.
                val state = gson.fromJson(device?.state?.get(index), NightLightState::class.java)
                val state2 = getPowerState(index)
                val notifyIcon = ContextCompat.getDrawable(service!!, getChannelIconRes(index))!!
                val bitmap = notifyIcon.toBitmap(100, 100)
                when (state2) {
                    PowerState.OFF -> {
                        val color = service?.getColorCompat(R.color.colorNtfyPowerOff) ?: Color.GRAY
                        tintBitmap(bitmap, color)
                    }
                    PowerState.ERR -> {
                        val color = service?.getColorCompat(R.color.colorNtfyPowerErr) ?: Color.RED
                        tintBitmap(bitmap, color)
                    }
                    PowerState.NL_BLINK, PowerState.NL_CONSTANT -> {
                        tintBitmap(bitmap, state.color)
                    }
                    else -> {
                    }
                }
                bitmap
            } catch (e: Throwable) {
                // If building the state-based bitmap throws, the unknown drawable is tinted with
                // the error color instead. If that also fails, the result is null.
                try {
                    val notifyIcon = ContextCompat.getDrawable(service!!, R.drawable.img_nightlight_unk)!!
                    val bitmap = notifyIcon.toBitmap(100, 100)
                    val color = service?.getColorCompat(R.color.colorNtfyPowerErr) ?: Color.RED
                    tintBitmap(bitmap, color)
                    bitmap
                } catch (e: Throwable) {
                    null
                }
            }
        } else {
            null
        }
    }

    /**
     * OFF and ERR share the unknown drawable, so getChannelBitmap and getChannelIcon must tell
     * them apart by tint alone.
     */
    override fun getChannelIconRes(index: Int): Int {
        return if (index == 1) {
            when (getPowerState(index)) {
                PowerState.NL_BLINK -> R.drawable.img_nightlight_blnk
                PowerState.NL_CONSTANT -> R.drawable.img_nightlight_cnst
                PowerState.NL_RAINBOW -> R.drawable.img_nightlight_rnbw
                PowerState.NL_CHRISTMAS -> R.drawable.img_nightlight_chst
                PowerState.ERR, PowerState.OFF-> R.drawable.img_nightlight_unk
                else -> R.drawable.img_nightlight_cnst
            }
        }
        else {
            super.getChannelIconRes(index)
        }
    }

    /**
     * Follows the same steps as getChannelBitmap, but builds an IconCompat and converts it to a
     * platform Icon. It uses the same fallback to an error-tinted unknown icon.
     */
    override fun getChannelIcon(index: Int): Icon? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null
        }
        return if (index == 1) {
            return try {
                val gson = Gson()
                val state = gson.fromJson(device?.state?.get(index), NightLightState::class.java)
                val state2 = getPowerState(index)
                val ic = IconCompat.createWithResource(service!!, getChannelIconRes(index))
                when (state2) {
                    PowerState.OFF -> {
                        val color = service?.getColorCompat(R.color.colorNtfyPowerOff) ?: Color.GRAY
                        ic.setTint(color)
                    }
                    PowerState.ERR -> {
                        val color = service?.getColorCompat(R.color.colorNtfyPowerErr) ?: Color.RED
                        ic.setTint(color)
                    }
                    PowerState.NL_BLINK, PowerState.NL_CONSTANT -> {
                        ic.setTint(state.color)
                    }
                    else -> {
                    }
                }
                ic.toIcon(service)
            } catch (e: Throwable) {
                try {
                    val ic = IconCompat.createWithResource(service!!, R.drawable.img_nightlight_unk)
                    val color = service?.getColorCompat(R.color.colorNtfyPowerErr) ?: Color.RED
                    ic.setTint(color)
                    ic.toIcon(service)
                } catch (e: Throwable) {
                    null
                }
            }
        }
        else {
            null
        }
    }

    /**
     * Index 0 opens the channel settings dialog. When the dialog reports back, the device state is
     * reloaded after 300 ms without confirmation. Any other index runs the notification action
     * over the NTFY connection type, then schedules a refresh request and a redraw.
     */
    override fun onClickPower2(index: Int, requestCode: Int) {
        if (index == 0) {
            ActionDialogs.ChannelActions.showChannelSettings(
                this,
                service,
                page = BaseDeviceFragment.Tab.DEVICES,
                index,
                requestCode,
                getIconId(index),
                device,
                channel = NotifyHelper.getChannel(),
            ) { _, _, _, _ ->
                runDelayed(300) {
                    handleUpdate(service, BaseDeviceFragment.Tab.DEVICES, device, false, NotifyHelper.getChannel())
                }
            }
        }
        else {
            // Cancels any redraw an earlier press queued. Rapid presses then lead to a single
            // redraw, 2 s after the latest one finishes its action.
            pendingRunnable?.let {
                removeCallbacks(it)
            }
            showNotification(
                service,
                BaseDeviceFragment.Tab.DEVICES,
                device,
                button = null,
                getIconId(index),
                connectType = ConnectType.NTFY,
            ) {
                // The refresh request is sent 300 ms after the action result. The notification
                // itself is redrawn at 2000 ms, which leaves time for the refreshed state to
                // arrive.
                runDelayed(300) {
                    DeviceHelper.ConnectActions.requestRefresh(
                        this@NightLightNotification,
                        service,
                        page = BaseDeviceFragment.Tab.DEVICES,
                        device,
                        showError = false,
                        NotifyHelper.getChannel(),
                    )
                }
                // The Runnable is stored before it is posted so that a later press can find it and
                // remove it.
                pendingRunnable = Runnable {
                    refreshNotification(service, device)
                }
                pendingRunnable?.let {
                    postDelayed(2000, it)
                }
            }
        }
    }

    /**
     * Asks the device for fresh state. A response and an error both lead to a reload 300 ms later,
     * so the notification is redrawn either way.
     */
    override fun requestRefresh() {
        val refreshDelayed: () -> Unit = {
            runDelayed(300) {
                handleUpdate(service, BaseDeviceFragment.Tab.DEVICES, device, false, NotifyHelper.getChannel())
            }
        }
        DeviceHelper.ConnectActions.requestRefresh(
            this,
            service,
            page = BaseDeviceFragment.Tab.DEVICES,
            device,
            showError = false,
            NotifyHelper.getChannel(),
            onResponse = {
                refreshDelayed.invoke()
            },
            onError = { _, _ ->
                refreshDelayed.invoke()
            },
        )
    }

    /**
     * Like the other DeviceActions overrides below, this passes this instance and all arguments
     * unchanged to the matching DeviceActionsDefaults function.
     */
    override fun onPowerToggle(
        activity: Activity?,
        context: Context?,
        page: BaseDeviceFragment.Tab?,
        device: Device?,
        button: PowerButton?,
        iconId: Int?,
        confirm: Boolean,
        connectType: ConnectType?,
        onResult: ((NightLightState?) -> Unit)?
    ) {
        DeviceActionsDefaults.onPowerToggle(
            this,
            activity,
            context,
            page,
            device,
            button,
            iconId,
            confirm,
            connectType,
            onResult
        )
    }

    override fun refreshNotification(context: Context?, device: Device?) {
        DeviceActionsDefaults.refreshNotification(this, context, device)
    }

    /**
     * Returns the Boolean that DeviceActionsDefaults.handleClick gives back.
     */
    override fun handleClick(
        activity: Activity?,
        page: BaseDeviceFragment.Tab?,
        device: Device?,
        confirm: Boolean,
        connectType: ConnectType?,
        onAccept: (() -> Unit)?,
        onReject: (() -> Unit)?,
        onResult: ((NightLightState?) -> Unit)?
    ): Boolean {
        return DeviceActionsDefaults.handleClick(
            this,
            activity,
            page,
            device,
            confirm,
            connectType,
            onAccept,
            onReject,
            onResult,
        )
    }

    override fun showNotification(
        context: Context?,
        page: BaseDeviceFragment.Tab?,
        device: Device?,
        button: PowerButton?,
        iconId: Int?,
        connectType: ConnectType?,
        onResult: ((NightLightState?) -> Unit)?
    ) {
        DeviceActionsDefaults.showNotification(
            this,
            context,
            page,
            device,
            button,
            iconId,
            connectType,
            onResult
        )
    }

    /**
     * Returns the Boolean that DeviceActionsDefaults.handleLongClick gives back.
     */
    override fun handleLongClick(
        activity: Activity?,
        context: Context?,
        page: BaseDeviceFragment.Tab?,
        device: Device?,
        confirm: Boolean,
        connectType: ConnectType?,
        onAccept: (() -> Unit)?,
        onReject: (() -> Unit)?,
        onResult: ((NightLightState?) -> Unit)?
    ): Boolean {
        return DeviceActionsDefaults.handleLongClick(
            this,
            activity,
            context,
            page,
            device,
            confirm,
            connectType,
            onAccept,
            onReject,
            onResult,
        )
    }

    override fun bindFragment(
        fragment: FragmentActivity?,
        context: Context?,
        page: BaseDeviceFragment.Tab?,
        device: Device?,
        button: PowerButton?,
        iconId: Int?,
        connectType: ConnectType?,
        onResult: ((NightLightState?) -> Unit)?
    ) {
        DeviceActionsDefaults.bindFragment(
            this,
            fragment,
            context,
            page,
            device,
            button,
            iconId,
            connectType,
            onResult
        )
    }

    /**
     * onClickPower2 and requestRefresh call this with confirm set to false to reload the device
     * state after their delays.
     */
    override fun handleUpdate(
        context: Context?,
        page: BaseDeviceFragment.Tab?,
        device: Device?,
        confirm: Boolean,
        connectType: ConnectType?,
        onAccept: (() -> Unit)?,
        onReject: (() -> Unit)?,
        onResult: ((NightLightState?) -> Unit)?
    ): Boolean {
        return DeviceActionsDefaults.handleUpdate(
            this,
            context,
            page,
            device,
            confirm,
            connectType,
            onAccept,
            onReject,
            onResult,
        )
    }
}
