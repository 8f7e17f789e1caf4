/*
 * Shows one device's power button and routes its gestures to channel dialogs for relay 0: a tap
 * opens the channel actions, a long press opens the channel menu, and lifting or sliding off the
 * button releases a hold. Dialog and refresh results are fed to applyState, which hands them to
 * PowerStateHandler to update the button. Subscriptions follow onStart and onStop, and each
 * instance made by createFor is tracked in a shared list until onDestroy.
 */
package app.terminal

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import app.connect.ActionDialogs
import app.connect.DeviceHelper
import app.power.PowerStateHandler
import app.ui.base.BaseDeviceFragment
import app.ui.isEventInView
import app.ui.isTouchEnd

import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode
import com.brideto.ui.customviews.PowerButton

import ir.midenor.pullrefreshlayout.PullRefreshLayout

/**
 * The touch listener never calls performClick, which this suppression silences.
 */
@SuppressLint("ClickableViewAccessibility")
class DeviceTerminalFragment: BaseDeviceFragment() {

    /**
     * Looked up from the view on each access, so it is null before the view exists and after it is
     * destroyed.
     */
    override val powerButton: PowerButton?
        get() = view?.findViewById(R.id.powerButton)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base result is ignored; the layout inflated here is what the fragment shows.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_dev_terminal_ch_1, container, false)
    }

    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }

    override fun applyState(
        title: String?,
        value: Int?,
        switchMode: SwitchMode?,
        accessed: Boolean,
        isFirst: Boolean,
        appliesToThemAlso: Boolean
    ) {
        PowerStateHandler.applyButtonState(
            device,
            powerButton,
            title,
            value,
            switchMode,
            accessed,
            isFirst,
            appliesToThemAlso
        )
    }

    override fun isRefreshable(): Boolean = false

    override fun onRefresh(
        layout: PullRefreshLayout?,
        isRefresh: Boolean
    ): Boolean = DeviceHelper.ConnectActions.connect(
        this@DeviceTerminalFragment,
        activity,
        tab,
        device,
        isRefresh,
        {
            // A user refresh shows primary progress; other connects show secondary progress.
            if (isRefresh)
                powerButton?.setProgress()
            else
                powerButton?.setSecondaryProgress()
        },
        { layout?.finishRefreshing(); applyState(accessed = true, appliesToThemAlso = true) },
        { response, _ -> layout?.finishRefreshing(); applyState(title = response, appliesToThemAlso = true) }
    )

    override fun onStart() {
        super.onStart()
        // Subscription starts each time the fragment becomes visible and pairs with unsubscribe in
        // onStop.
        subscribe()
    }

    override fun onStop() {
        // Unsubscribes before super.onStop, while the button view is still reachable.
        unsubscribe(listOf(powerButton))
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Drops the entry added by createFor so the shared list doesn't keep destroyed fragments.
        instances?.remove(this)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()

        powerButton?.setOnClickListener { onPowerClick(it) }
        powerButton?.setOnLongClickListener { onPowerLongClick(it) }
        powerButton?.setOnTouchListener { v, event -> onPowerTouch(v, event) }
    }

    private fun onPowerClick(v: View) {
        showDeviceDialog(relayId = 0)
    }

    private fun onPowerLongClick(v: View): Boolean {
        showSettingsDialog(relayId = 0)
        return true
    }

    private fun onPowerTouch(v: View, event: MotionEvent): Boolean {
        // Returning false either way leaves the event to the button, so clicks and long presses
        // still fire.
        return if (isTouchEnd(event) || !isEventInView(v, event)) {
            releaseHold()
            false
        } else {
            false
        }
    }


    // main commands

    private fun showDeviceDialog(relayId: Int, value: Int? = null) {
        // The last callback receives the title and switch mode from the dialog and updates the
        // button for this relay.
        ActionDialogs.ChannelActions.showChannelActions(
            this@DeviceTerminalFragment,
            activity,
            tab,
            relayId,
            value,
            device,
            powerButton,
            { powerButton?.setProgress() },
            { applyState(value = relayId, accessed = true) },
            { title, _, switchMode, isFirst -> applyState(title = title, value = relayId, switchMode = switchMode, isFirst = isFirst) }
        )
    }

    private fun showSettingsDialog(relayId: Int) {
        ActionDialogs.ChannelActions.showChannelMenu(
            this@DeviceTerminalFragment,
            activity,
            tab,
            relayId,
            device,
            powerButton,
            { powerButton?.setProgress() },
            { applyState(value = relayId, accessed = true) },
            { body: String, _ -> applyState(title = body, value = relayId) }
        )
    }



    companion object {

        /**
         * Null until the first createFor; shared across all instances.
         */
        var instances: MutableList<DeviceTerminalFragment>? = null

        fun createFor(device: Device) = DeviceTerminalFragment().apply {
            if (instances == null) instances = mutableListOf()
            this.device = device
            instances?.add(this)
        }

    }

}
