/*
 * Shows a four-channel device terminal as four PowerButton views and sends each button's taps and
 * long presses to the ActionDialogs channel dialog or menu, by index 0 to 3. Replies from those
 * dialogs and from DeviceHelper's connect call come back through applyState, which hands all the
 * buttons to PowerStateHandler. Buttons are found by id once and kept in viewCache, so lookups
 * only work between onViewCreated and onDestroyView, which clears the cache. onStart subscribes
 * and onStop unsubscribes the buttons, and the companion keeps a shared list of fragments that
 * create adds to and onDestroy removes from.
 */
package app.ui.terminal

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.attr.ViewIds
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

class DeviceTerminalFragment : BaseDeviceFragment() {

    // Views looked up by id, kept until the fragment's view is destroyed
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Returns the cached view, or finds it in the current view tree and stores it; with no view
     * yet, or no match, it returns null and caches nothing, so a later call tries again.
     */
    private fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = getView()?.findViewById<View>(id) ?: return null
            viewCache[id] = view
        }
        return view
    }

    /**
     * The base class treats the first channel's button as the power button.
     */
    override val powerButton: PowerButton?
        get() = getFirstButton()

    override fun applyState(body: String?, deviceStatus: Int?, mode: SwitchMode?, initial: Boolean, isChangingOverlay: Boolean, isAll: Boolean) {
        // Passes all four buttons with the caller's arguments unchanged; callers here pass the
        // channel index (0 to 3) as deviceStatus, and set isAll for replies that cover the whole
        // device.
        PowerStateHandler.applyDeviceState(device, getAllButtons(), body, deviceStatus, mode, initial, isChangingOverlay, isAll)
    }

    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }

    /**
     * Returns the connect call's result; after the start lambda come a lambda that restores the
     * initial state of all channels and a trailing one that applies the reply body to all
     * channels.
     */
    override fun onRefresh(layout: PullRefreshLayout?, userAction: Boolean): Boolean {
        return DeviceHelper.ConnectActions.connect(
            this,
            activity,
            tab,
            device,
            userAction,
            {
                if (userAction) {
                    // A pull by the user shows loading on each button until the reply or the
                    // timeout; a background refresh shows the pending progress.
                    for (button in getAllButtons()) {
                        button?.setProgress()
                    }
                } else {
                    for (button in getAllButtons()) {
                        button?.setSecondaryProgress()
                    }
                }
            },
            {
                // layout may be null, hence the ?. calls; the pull indicator stops before the
                // buttons redraw.
                layout?.finishRefreshing()
                applyState(initial = true, isAll = true)
            },
        ) { body, _ ->
            layout?.finishRefreshing()
            applyState(body, isAll = true)
        }
    }

    private fun getFirstButton(): PowerButton? {
        // The cast is nullable, so a missing view gives null, while a view of another type would
        // throw ClassCastException.
        return findCachedView(ViewIds.btnChannel1) as PowerButton?
    }

    private fun getSecondButton(): PowerButton? {
        return findCachedView(ViewIds.btnChannel2) as PowerButton?
    }

    /**
     * Returns the btnChannel3 view, which getAllButtons places at index 2.
     */
    private fun getFourthButton(): PowerButton? {
        return findCachedView(ViewIds.btnChannel3) as PowerButton?
    }

    /**
     * Returns the btnChannel4 view, which getAllButtons places at index 3.
     */
    private fun getFifthButton(): PowerButton? {
        return findCachedView(ViewIds.btnChannel4) as PowerButton?
    }

    /**
     * The list order sets the channel indexes 0 to 3 used by the dialogs and applyState; entries
     * are null while a view is absent, and the list is rebuilt on each call.
     */
    private fun getAllButtons(): List<PowerButton?> {
        return listOf(
            getFirstButton(),
            getSecondButton(),
            getFourthButton(),
            getFifthButton()
        )
    }

    /**
     * index picks both the button and the channel and must be 0 to 3, or the list lookup throws
     * IndexOutOfBoundsException; the start lambda shows progress on that button only, and replies
     * apply the body, switch mode and overlay flag to that channel.
     */
    private fun showCommandDialog(index: Int, position: Int? = null) {
        ActionDialogs.ChannelActions.showChannelActions(
            this,
            activity,
            tab,
            index,
            position,
            device,
            getAllButtons()[index],
            { getAllButtons()[index]?.setProgress() },
            { applyState(deviceStatus = index, initial = true) },
        ) { body, _, switchMode, isChangingOverlay ->
            applyState(body, index, switchMode, isChangingOverlay = isChangingOverlay)
        }
    }

    /**
     * Same index rule as showCommandDialog, but opens the channel menu and applies replies with no
     * switch mode.
     */
    private fun showLongPressMenu(index: Int) {
        ActionDialogs.ChannelActions.showChannelMenu(
            this,
            activity,
            tab,
            index,
            device,
            getAllButtons()[index],
            { getAllButtons()[index]?.setProgress() },
            { applyState(deviceStatus = index, initial = true) },
        ) { body, _ ->
            applyState(body, index)
        }
    }

    /**
     * The dialog is opened before the tapped button is marked active.
     */
    private val onFirstButtonClick: (View?) -> Unit = {
        showCommandDialog(0)
        setActiveButton(getFirstButton())
    }

    private val onSecondButtonClick: (View?) -> Unit = {
        showCommandDialog(1)
        setActiveButton(getSecondButton())
    }

    /**
     * Index 2 pairs with getFourthButton, the btnChannel3 view.
     */
    private val onThirdButtonClick: (View?) -> Unit = {
        showCommandDialog(2)
        setActiveButton(getFourthButton())
    }

    private val onFourthButtonClick: (View?) -> Unit = {
        showCommandDialog(3)
        setActiveButton(getFifthButton())
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    private val onFirstButtonLongClick: (View?) -> Boolean = {
        showLongPressMenu(0)
        true
    }

    // Restores the default state when the touch ends or leaves the button
    private val onFirstButtonTouch: (View, MotionEvent) -> Boolean = { view, event ->
        if (event.isTouchEnd || !view.isEventInView(event)) {
            releaseHold()
        }
        false
    }

    private val onSecondButtonLongClick: (View?) -> Boolean = {
        showLongPressMenu(1)
        true
    }

    /**
     * Returns false so the button still handles the event and its click and long-click listeners
     * keep working.
     */
    private val onSecondButtonTouch: (View, MotionEvent) -> Boolean = { view, event ->
        if (event.isTouchEnd || !view.isEventInView(event)) {
            releaseHold()
        }
        false
    }

    private val onThirdButtonLongClick: (View?) -> Boolean = {
        showLongPressMenu(2)
        true
    }

    private val onThirdButtonTouch: (View, MotionEvent) -> Boolean = { view, event ->
        if (event.isTouchEnd || !view.isEventInView(event)) {
            releaseHold()
        }
        false
    }

    /**
     * Handles index 3, the btnChannel4 button.
     */
    private val onFifthButtonLongClick: (View?) -> Boolean = {
        showLongPressMenu(3)
        true
    }

    private val onFifthButtonTouch: (View, MotionEvent) -> Boolean = { view, event ->
        if (event.isTouchEnd || !view.isEventInView(event)) {
            releaseHold()
        }
        false
    }

    companion object {
        /**
         * Shared by every fragment of this class; it stays null until the first create call.
         */
        var instances: MutableList<DeviceTerminalFragment>? = null
        /**
         * The device is set here, before the fragment is attached, so it is in place for the view
         * lifecycle.
         */
        fun create(device: Device) = DeviceTerminalFragment().apply {
            if (instances == null) instances = arrayListOf()
            this.device = device
            instances?.add(this)
        }
    }

    override fun isRefreshable(): Boolean {
        return false
    }

    override fun onStart() {
        super.onStart()
        // Subscribes once the base fragment has started; it pairs with unsubscribe in onStop.
        subscribe()
    }

    override fun onStop() {
        // Unsubscribes before super.onStop, while the buttons are still in viewCache.
        unsubscribe(getAllButtons())
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing after the view is destroyed drops the old views, so the next onViewCreated
        // finds the new ones rather than stale ones.
        viewCache.clear()
    }

    override fun onDestroy() {
        // If instances is null, nothing is removed.
        instances?.remove(this)
        super.onDestroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getView already returns the inflated view here, so findCachedView can find the buttons.
        this.initViews()
        // The lambdas read device on each call, so a later device change shows in the names; a
        // missing name becomes an empty string.
        getFirstButton()?.getChannelName = { device?.channels?.get(0)?.name.orEmpty() }
        getSecondButton()?.getChannelName = { device?.channels?.get(1)?.name.orEmpty() }
        getFourthButton()?.getChannelName = { device?.channels?.get(2)?.name.orEmpty() }
        getFifthButton()?.getChannelName = { device?.channels?.get(3)?.name.orEmpty() }

        (1..4).forEach { index ->
            when (index) {
                // Badges are numbered 1 to 4, one more than the channel index used elsewhere.
                1 -> getFirstButton()
                2 -> getSecondButton()
                3 -> getFourthButton()
                else -> getFifthButton()
            }?.showBadge(index)
        }

        // A remote icon is shown for channels with learning enabled and learned data
        getFirstButton()?.getChannelOptionImageSrc = {
            val channel = device?.channels?.get(0)
            if (channel != null && channel.learnEnabled && !channel.data.isBlank()) R.drawable.ic_remote2 else 0
        }
        // Returns 0 for no icon when the channel is missing, learning is off, or its data is
        // blank, such as an empty string or only whitespace.
        getSecondButton()?.getChannelOptionImageSrc = {
            val channel = device?.channels?.get(1)
            if (channel != null && channel.learnEnabled && !channel.data.isBlank()) R.drawable.ic_remote2 else 0
        }
        getFourthButton()?.getChannelOptionImageSrc = {
            val channel = device?.channels?.get(2)
            if (channel != null && channel.learnEnabled && !channel.data.isBlank()) R.drawable.ic_remote2 else 0
        }
        getFifthButton()?.getChannelOptionImageSrc = {
            val channel = device?.channels?.get(3)
            if (channel != null && channel.learnEnabled && !channel.data.isBlank()) R.drawable.ic_remote2 else 0
        }

        // The third and fourth click handlers go on the btnChannel3 and btnChannel4 buttons.
        getFirstButton()?.setOnClickListener(onFirstButtonClick)
        getSecondButton()?.setOnClickListener(onSecondButtonClick)
        getFourthButton()?.setOnClickListener(onThirdButtonClick)
        getFifthButton()?.setOnClickListener(onFourthButtonClick)
        getFirstButton()?.setOnLongClickListener(onFirstButtonLongClick)
        // Each button gets both a long-click and a touch listener; because the touch listener
        // returns false, long-press detection still runs.
        getFirstButton()?.setOnTouchListener(onFirstButtonTouch)
        getSecondButton()?.setOnLongClickListener(onSecondButtonLongClick)
        getSecondButton()?.setOnTouchListener(onSecondButtonTouch)
        getFourthButton()?.setOnLongClickListener(onThirdButtonLongClick)
        getFourthButton()?.setOnTouchListener(onThirdButtonTouch)
        getFifthButton()?.setOnLongClickListener(onFifthButtonLongClick)
        getFifthButton()?.setOnTouchListener(onFifthButtonTouch)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base result is discarded; the view returned is this layout, inflated without being
        // attached to container.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_dev_terminal_ch_4, container, false)
    }
}
