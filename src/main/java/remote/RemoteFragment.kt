/*
 * Shows a four-channel remote screen in which four PowerButton views map to channel positions 0 to
 * 3, and a click opens channel actions for that position. JSON bodies come back from those actions
 * and from the connect flow in onRefresh. applyState hands each body, with the device and button
 * list, to PowerStateUpdater. Subscription starts in onStart and ends in onStop. Instances are
 * built through createFragment, which adds them to a shared companion list; onDestroy removes them
 * again.
 */
package remote

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.connect.ActionDialogs
import app.connect.DeviceHelper
import app.ui.base.BaseDeviceFragment
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode
import com.brideto.ui.customviews.PowerButton
import app.attr.ViewIds
import ir.midenor.pullrefreshlayout.PullRefreshLayout

class RemoteFragment : BaseDeviceFragment() {

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        powerButton1?.setOnClickListener { onPowerButton1Click(it) }
        powerButton2?.setOnClickListener { onPowerButton2Click(it) }
        powerButton3?.setOnClickListener { onPowerButton3Click(it) }
        powerButton4?.setOnClickListener { onPowerButton4Click(it) }
    }

    /**
     * The base class's single button is the first channel's button.
     */
    override val powerButton: PowerButton?
        get() = powerButton1

    /**
     * Each getter looks the button up through the fragment's view on every access and yields null
     * when there is no view.
     */
    private val powerButton1
        get() = view?.findViewById<PowerButton>(ViewIds.powerButton1)

    private val powerButton2
        get() = view?.findViewById<PowerButton>(ViewIds.powerButton2)

    private val powerButton3
        get() = view?.findViewById<PowerButton>(ViewIds.powerButton3)

    private val powerButton4
        get() = view?.findViewById<PowerButton>(ViewIds.powerButton4)

    /**
     * List order defines the channel index: position 0 is powerButton1. sendCommand and
     * PowerStateUpdater both index into it by channel, and a new list is built on each access.
     */
    private val buttonList
        get() = listOf(
            powerButton1,
            powerButton2,
            powerButton3,
            powerButton4
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frg_dev_remote, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Removes this instance from the registry that createFragment fills; the safe call
        // tolerates a registry that was never created.
        fragments?.remove(this)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        subscribe()
    }

    override fun onStop() {
        // Pairs with subscribe in onStart, so subscriptions last only while the fragment is
        // started.
        unsubscribe(buttonList)
        super.onStop()
    }

    /**
     * Each click handler ignores the clicked view and only fixes the channel position.
     */
    private fun onPowerButton1Click(our: View) {
        sendCommand(0)
    }

    private fun onPowerButton2Click(our: View) {
        sendCommand(1)
    }

    private fun onPowerButton3Click(our: View) {
        sendCommand(2)
    }

    private fun onPowerButton4Click(our: View) {
        sendCommand(3)
    }

    /**
     * position indexes buttonList directly, so it must be 0 to 3. onError clears state for this
     * channel, so only its button shows an error. onResult passes the body for this channel, so
     * unless skipChannels is set, PowerStateUpdater marks it on and schedules its timed turn-off.
     */
    private fun sendCommand(position: Int, secondAction: Int? = null) {
        ActionDialogs.ChannelActions.showChannelActions(
            frg = this,
            activity = activity,
            tab = tab,
            channel = position,
            action = secondAction,
            device = device,
            button = buttonList[position],
            onStart = { buttonList[position]?.setProgress() },
            onError = { applyState(index = position, clear = true) },
            onResult = { body, _, mode, skipChannels ->
                applyState(body, position, mode, skipChannels = skipChannels)
            }
        )
    }

    override fun onRefresh(our: PullRefreshLayout?, stateful: Boolean): Boolean {
        // The result of connect is passed through. On failure, refreshing stops and every button
        // shows an error, because the clear carries no index. On success, the body is applied with
        // no index, so every channel mirrors its parsed power state.
        return DeviceHelper.ConnectActions.connect(
            this,
            activity,
            tab,
            device,
            stateful,
            {
                // A stateful refresh shows main progress on every button; otherwise secondary
                // progress is shown.
                if (stateful) buttonList.forEach { it?.setProgress() }
                else buttonList.forEach { it?.setSecondaryProgress() }
            },
            { our?.finishRefreshing(); applyState(clear = true, force = true) },
            { body, _ -> our?.finishRefreshing(); applyState(body, force = true) }
        )
    }

    override fun isRefreshable(): Boolean {
        return false
    }

    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }

    override fun applyState(
        stateJson: String?,
        index: Int?,
        mode: SwitchMode?,
        clear: Boolean,
        skipChannels: Boolean,
        force: Boolean
    ) {
        // Only the device and this fragment's buttonList are added; all parsing and button updates
        // happen in PowerStateUpdater.
        PowerStateUpdater.applyState(
            device, buttonList, stateJson, index, mode, clear, skipChannels, force
        )
    }

    companion object {

        /**
         * Shared by all instances and created lazily on the first createFragment call.
         */
        var fragments: MutableList<RemoteFragment>? = null

        fun createFragment(device: Device): RemoteFragment {
            if (fragments == null) {
                fragments = ArrayList()
            }
            val fragment = RemoteFragment()
            // The device is set before the fragment is returned, so it is present before the
            // fragment is attached.
            fragment.device = device
            fragments?.add(fragment)
            return fragment
        }
    }
}
