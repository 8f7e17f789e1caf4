/*
 * Shows six channel PowerButtons for one device and routes taps, long presses and refreshes to the
 * ActionDialogs and DeviceHelper helpers. Each helper reports back through callbacks into
 * applyState, which hands the whole button list to PowerStateHandler. Buttons are looked up on
 * demand through findCachedViewById, which fills viewCache and is cleared in onDestroyView, so the
 * button getters give null before the view exists. The companion keeps a list of created
 * fragments: newInstance adds each one and onDestroy removes it. Subscriptions begin in onStart
 * and end in onStop.
 */
package app.devicesocket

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

class DeviceSocketFragment : BaseDeviceFragment() {
    companion object {
        /**
         * Starts as null and is created by the first newInstance call; while a fragment is listed,
         * the list holds a reference to it.
         */
        private var instances: MutableList<DeviceSocketFragment>? = null

        /**
         * Sets device directly on the new fragment, not through arguments, and registers it in the
         * shared list before returning it.
         */
        fun newInstance(device: Device): DeviceSocketFragment {
            if (getInstances() == null)
                setInstances(ArrayList())

            val newInstance = DeviceSocketFragment()
            newInstance.device = device
            getInstances()?.add(newInstance)

            return newInstance
        }

        fun getInstances(): MutableList<DeviceSocketFragment>? {
            return instances
        }

        fun setInstances(list: MutableList<DeviceSocketFragment>?) {
            instances = list
        }
    }

    /**
     * Keeps only successful lookups, so a missing id is searched for again on every access; the
     * map is shared by all six button getters.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    //<editor-fold desc="Get View">
    private val channelButton1: PowerButton?
        get() = findCachedViewById(ViewIds.channel1) as PowerButton?

    private val channelButton2: PowerButton?
        get() = findCachedViewById(ViewIds.channel2) as PowerButton?

    private val channelButton3: PowerButton?
        get() = findCachedViewById(ViewIds.channel3) as PowerButton?

    private val channelButton4: PowerButton?
        get() = findCachedViewById(ViewIds.channel4) as PowerButton?

    private val channelButton5: PowerButton?
        get() = findCachedViewById(ViewIds.channel5) as PowerButton?

    private val channelButton6: PowerButton?
        get() = findCachedViewById(ViewIds.channel6) as PowerButton?

    override val powerButton: PowerButton?
        get() = channelButton1
    //</editor-fold>

    //<editor-fold desc="Actions">
    private fun onButton1Click() {
        // Channel indices are zero-based, so button 1 maps to index 0, matching the order of
        // getChannelButtons and device.channels.get(0).
        showChannelDialog(0)
        setActiveButton(channelButton1)
    }

    /**
     * Returning true marks the long press as handled, so Android does not also deliver a click
     * when the finger lifts.
     */
    private fun onButton1LongClick(): Boolean {
        showMenuDialog(0)
        return true
    }

    // Releases the hold once the touch ends or leaves the button
    private fun onButton1Touch(v: View, ev: MotionEvent): Boolean {
        // releaseHold runs when isTouchEnd reports true or when the pointer has moved outside the
        // button. Returning false lets the button's own touch handling go on, so click and
        // long-click listeners still fire.
        if (isTouchEnd(ev))
            releaseHold()
        else
            if (!isEventInView(v, ev))
                releaseHold()

        return false
    }

    private fun onButton2Click() {
        showChannelDialog(1)
        setActiveButton(channelButton2)
    }

    private fun onButton2LongClick(): Boolean {
        showMenuDialog(1)
        return true
    }

    /**
     * Same release logic as button 1, applied to button 2's touches.
     */
    private fun onButton2Touch(v: View, ev: MotionEvent): Boolean {
        if (isTouchEnd(ev))
            releaseHold()
        else
            if (!isEventInView(v, ev))
                releaseHold()

        return false
    }

    private fun onButton3Click() {
        showChannelDialog(2)
        setActiveButton(channelButton3)
    }

    private fun onButton3LongClick(): Boolean {
        showMenuDialog(2)
        return true
    }

    private fun onButton3Touch(v: View, ev: MotionEvent): Boolean {
        if (isTouchEnd(ev))
            releaseHold()
        else
            if (!isEventInView(v, ev))
                releaseHold()

        return false
    }

    private fun onButton4Click() {
        showChannelDialog(3)
        setActiveButton(channelButton4)
    }

    private fun onButton4LongClick(): Boolean {
        showMenuDialog(3)
        return true
    }

    private fun onButton4Touch(v: View, ev: MotionEvent): Boolean {
        if (isTouchEnd(ev))
            releaseHold()
        else
            if (!isEventInView(v, ev))
                releaseHold()

        return false
    }

    private fun onButton5Click() {
        showChannelDialog(4)
        setActiveButton(channelButton5)
    }

    private fun onButton5LongClick(): Boolean {
        showMenuDialog(4)
        return true
    }

    private fun onButton5Touch(v: View, ev: MotionEvent): Boolean {
        if (isTouchEnd(ev))
            releaseHold()
        else
            if (!isEventInView(v, ev))
                releaseHold()

        return false
    }

    private fun onButton6Click() {
        showChannelDialog(5)
        setActiveButton(channelButton6)
    }

    /**
     * Button 6 declares its touch handler before its long-click handler; the behaviour is the same
     * as the other five.
     */
    private fun onButton6Touch(v: View, ev: MotionEvent): Boolean {
        if (isTouchEnd(ev))
            releaseHold()
        else
            if (!isEventInView(v, ev))
                releaseHold()

        return false
    }

    private fun onButton6LongClick(): Boolean {
        showMenuDialog(5)
        return true
    }
    //</editor-fold>

    //<editor-fold desc="Dialogs">
    private fun showChannelDialog(channelIndex: Int, mode: Int? = null) {
        // getChannelButtons()[channelIndex] throws if the index is outside 0..5. onStart puts that
        // button into progress. onError calls applyState with no status and isAllChannel = true.
        // onResult applies the returned status, switch mode and restart flag to this channel only.
        // mode defaults to null when a plain click opens the dialog.
        ActionDialogs.ChannelActions.showChannelActions(
                this,
                activity,
                tab,
                channelIndex,
                mode,
                device,
                getChannelButtons()[channelIndex],
                onStart = { getChannelButtons()[channelIndex]?.setProgress() },
                onError = { applyState(channelIndex = channelIndex, isAllChannel = true) },
                onResult = { status, _, switchMode, isRestart ->
                    applyState(status, channelIndex, switchMode, isRestart = isRestart)
                })
    }

    /**
     * Unlike the channel dialog, this passes no mode, and its result body is applied to the chosen
     * channel with default flags.
     */
    private fun showMenuDialog(channelIndex: Int) {
        ActionDialogs.ChannelActions.showChannelMenu(
                this,
                activity,
                tab,
                channelIndex,
                device,
                getChannelButtons()[channelIndex],
                onStart = { getChannelButtons()[channelIndex]?.setProgress() },
                onError = { applyState(channelIndex = channelIndex, isAllChannel = true) },
                onResult = { body, _ ->
                    applyState(body, channelIndex)
                })
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class's returned view is discarded. The layout is inflated with attachToRoot
        // false because the fragment manager attaches the returned view itself.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_dev_socket_ch_6, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs before any listener is set, so any setup it does is in place first.
        initViews()

        //<editor-fold desc="Set Button Names">
        channelButton1?.getChannelName = { device?.channels?.get(0)?.name ?: "" }
        // Each lambda reads device when the name is needed, not now, so a later device change is
        // picked up. The name falls back to an empty string when device, channels or the name is
        // null.
        channelButton2?.getChannelName = { device?.channels?.get(1)?.name ?: "" }
        channelButton3?.getChannelName = { device?.channels?.get(2)?.name ?: "" }
        channelButton4?.getChannelName = { device?.channels?.get(3)?.name ?: "" }
        channelButton5?.getChannelName = { device?.channels?.get(4)?.name ?: "" }
        channelButton6?.getChannelName = { device?.channels?.get(5)?.name ?: "" }
        //</editor-fold>

        //<editor-fold desc="Set Button Id">
        channelButton1?.showBadge(1)
        // Badges are numbered 1 to 6 for display, one above the zero-based channel index.
        channelButton2?.showBadge(2)
        channelButton3?.showBadge(3)
        channelButton4?.showBadge(4)
        channelButton5?.showBadge(5)
        channelButton6?.showBadge(6)
        //</editor-fold>

        //<editor-fold desc="Click Listeners">
        channelButton1?.setOnClickListener { this.onButton1Click() }
        channelButton2?.setOnClickListener { this.onButton2Click() }
        channelButton3?.setOnClickListener { this.onButton3Click() }
        channelButton4?.setOnClickListener { this.onButton4Click() }
        channelButton5?.setOnClickListener { this.onButton5Click() }
        channelButton6?.setOnClickListener { this.onButton6Click() }
        //</editor-fold>

        //<editor-fold desc="Long Click Listeners">
        channelButton1?.setOnLongClickListener { onButton1LongClick() }
        // Each button gets both a long-click and a touch listener; the touch listener returns
        // false, so it does not stop the long click.
        channelButton1?.setOnTouchListener { v, ev -> onButton1Touch(v, ev) }
        channelButton2?.setOnLongClickListener { onButton2LongClick() }
        channelButton2?.setOnTouchListener { v, ev -> onButton2Touch(v, ev) }
        channelButton3?.setOnLongClickListener { onButton3LongClick() }
        channelButton3?.setOnTouchListener { v, ev -> onButton3Touch(v, ev) }
        channelButton4?.setOnLongClickListener { onButton4LongClick() }
        channelButton4?.setOnTouchListener { v, ev -> onButton4Touch(v, ev) }
        channelButton5?.setOnLongClickListener { onButton5LongClick() }
        channelButton5?.setOnTouchListener { v, ev -> onButton5Touch(v, ev) }
        channelButton6?.setOnLongClickListener { onButton6LongClick() }
        channelButton6?.setOnTouchListener { v, ev -> onButton6Touch(v, ev) }

        //</editor-fold>

    }

    private fun getChannelButtons(): List<PowerButton?> {
        // Builds a new list on each call through the cached getters. Position equals channel
        // index, an order that dialogs, applyState and PowerStateHandler all rely on. Entries are
        // null when a view is not found.
        return listOf(channelButton1, channelButton2, channelButton3, channelButton4, channelButton5, channelButton6)
    }

    override fun clearFindViewByIdCache() {
        viewCache.clear()
    }

    override fun findCachedViewById(viewId: Int): View? {
        // Checks the cache first, then the fragment's current view. Returns null without caching
        // when the view is gone or the id is absent.
        val cached = viewCache[viewId]
        if (cached != null) return cached
        val found = view?.findViewById<View>(viewId) ?: return null
        viewCache[viewId] = found
        return found
    }

    override fun onStart() {
        super.onStart()
        // Pairs with unsubscribe in onStop, so updates are only received while the fragment is
        // started.
        subscribe()
    }

    override fun onStop() {
        // Unsubscribes with the current buttons before the base class stops.
        unsubscribe(getChannelButtons())
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops views from the destroyed hierarchy so that a later onCreateView is searched fresh
        // and no stale views are returned.
        clearFindViewByIdCache()
    }

    override fun onDestroy() {
        // Takes this fragment out of the companion list that newInstance added it to.
        getInstances()?.remove(this)
        super.onDestroy()
    }

    /**
     * Reports this screen as not refreshable.
     */
    override fun isRefreshable() = false

    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }

    override fun applyState(
            status: String?,
            channelIndex: Int?,
            mode: SwitchMode?,
            isAllChannel: Boolean,
            isRestart: Boolean,
            doNotShowMessage: Boolean) {
        // Passes every button so the handler can update one channel or all of them. Null status
        // and channelIndex together with isAllChannel are what the error paths use.
        PowerStateHandler.applyDeviceState(device, getChannelButtons(), status, channelIndex, mode, isAllChannel, isRestart, doNotShowMessage)
    }

    override fun onRefresh(swipeLayout: PullRefreshLayout?, fromTopMenu: Boolean): Boolean {
        // Returns what connect returns. onStart shows primary progress on every button when the
        // refresh starts from the top menu and secondary progress otherwise. Both the error and
        // success callbacks stop the pull indicator and apply state with messages suppressed; on
        // error the state is applied to all channels with no body.
        return DeviceHelper.ConnectActions.connect(
                this, activity, tab, device,
                fromTopMenu,
                {
                    if (fromTopMenu) getChannelButtons().forEach { it?.setProgress() }
                    else getChannelButtons().forEach { it?.setSecondaryProgress() }
                },
                {
                    swipeLayout?.finishRefreshing()
                    applyState(isAllChannel = true, doNotShowMessage = true)
                },
                { body, _ ->
                    swipeLayout?.finishRefreshing()
                    applyState(body, doNotShowMessage = true)
                })
    }
    //</editor-fold>
}
