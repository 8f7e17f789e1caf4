package app.ui.base

import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.connect.ActionDialogs
import app.security.TimedAction
import app.ui.isTouchEnd
import com.brideto.App
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode
import com.brideto.ui.MainAct
import com.brideto.ui.customviews.PowerButtonBase
import ir.midenor.pullrefreshlayout.PullRefreshLayout

/**
 * The parent of every device's control screen. It holds the device and the tab the screen was
 * opened from, shows the stored state once the screen's views exist, follows the device in the
 * database while the screen is started, and hands pull-to-refresh and touches on to the screen.
 * Channel commands go through ActionDialogs, and a power button's long click through TimedAction.
 */
abstract class BaseDeviceFragment : Fragment(), ActionDialogs, TimedAction {

    /**
     * The tab a screen works for. ConnMngr drops an app command of the devices or groups tab once
     * the user has moved there to another device; UNKNOWN is bound to no tab.
     */
    enum class Tab { DEVICES, GROUPS, UNKNOWN }

    var device: Device? = null
    var tab = Tab.DEVICES
    override var timestamp = 0L

    /** The button of the last channel command, which the MQTT message states are shown on. */
    var activeButton: PowerButtonBase? = null
        private set

    private val deviceObserver = Observer<List<Device>> { onDevicesLoaded(it) }

    /** The screen's main power button, or null on screens without one. */
    open val powerButton: PowerButtonBase? get() = null

    /** Whether the base requests the device's state each time the screen starts. */
    open fun isRefreshable(): Boolean = true

    /**
     * Shows a state on the screen's buttons. body is the device's reply, or null for the stored
     * state; channel is the channel a command went to; clear marks a failed request; fromCommand
     * and fromRefresh tell a command's and a refresh's reply apart.
     */
    open fun applyState(
        body: String? = null,
        channel: Int? = null,
        mode: SwitchMode? = null,
        clear: Boolean = false,
        fromCommand: Boolean = false,
        fromRefresh: Boolean = false
    ) = Unit

    /**
     * Requests the device's state. userAction is true when the user pulled the screen. Returns
     * whether a request was started.
     */
    open fun onRefresh(layout: PullRefreshLayout? = null, userAction: Boolean = false): Boolean = false

    /** Called when the device was deleted, or its stored channels changed. */
    open fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        if (deleted) (parentFragment as? DeviceFragment)?.closeScreen()
    }

    /** Returns true when the screen closed one of its own overlays. */
    open fun onBackPressed(): Boolean = false

    /**
     * Sees every touch of the activity while the screen is started; true keeps the touch from the
     * views. A touch that ends releases the held button.
     */
    open fun handleTouch(event: MotionEvent?): Boolean {
        if (event?.isTouchEnd == true) releaseHold()
        return false
    }

    open fun findCachedViewById(viewId: Int): View? = view?.findViewById(viewId)

    open fun clearFindViewByIdCache() = Unit

    /** Shows the stored state on the views just made. */
    fun initViews() = applyState()

    /** Follows the device in the database and takes the activity's touches until unsubscribe. */
    fun subscribe() {
        App.database?.deviceDao?.observeDevices()?.observe(viewLifecycleOwner, deviceObserver)
        MainAct.touchHandler = this
        if (isRefreshable()) onRefresh()
    }

    fun unsubscribe(buttons: List<PowerButtonBase?>) {
        App.database?.deviceDao?.observeDevices()?.removeObserver(deviceObserver)
        buttons.forEach { it?.dismissChannelInfoPopup() }
        if (MainAct.touchHandler === this) MainAct.touchHandler = null
    }

    fun setActiveButton(button: PowerButtonBase?) {
        activeButton = button
    }

    fun releaseHold() {
        activeButton?.dismissChannelInfoPopup()
    }

    /** 0: the command could not be sent, 1: it was sent, 2: the device's reply arrived. */
    fun setMessageState(state: Int) {
        when (state) {
            0 -> activeButton?.setError()
            1 -> activeButton?.setSecondaryProgress()
            else -> activeButton?.setSecondaryProgress(false)
        }
    }

    /**
     * A device that is no longer stored was deleted, unless it was never saved. Changed channels
     * reach the screen through onDeviceChanged, a changed state through applyState.
     */
    private fun onDevicesLoaded(devices: List<Device>) {
        val current = device ?: return
        val stored = devices.firstOrNull { it.id == current.id && it.ssid == current.ssid }
        if (stored == null) {
            if (current.id != 0) onDeviceChanged(deleted = true, updated = false)
            return
        }
        val channelsChanged = !stored.channels.contentEquals(current.channels)
        val stateChanged = !stored.state.contentEquals(current.state)
        device = stored
        if (channelsChanged) onDeviceChanged(deleted = false, updated = true)
        if (stateChanged) applyState()
    }
}
