/*
 * Controls a two-channel device with two power buttons, which are looked up by view id each time
 * they are needed. A tap opens the channel action dialog for that button's index, and a long press
 * opens the channel menu. The callbacks of both dialogs route back to applyState, which passes the
 * device and both buttons to PowerStateHandler. The fragment subscribes in onStart and
 * unsubscribes the same buttons in onStop. A pull or user refresh connects through DeviceHelper
 * and applies the result the same way. Each created fragment is kept in a companion list until
 * onDestroy.
 */
package app.terminal2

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

@SuppressLint("ClickableViewAccessibility")
class DeviceTerminalFragment : BaseDeviceFragment() {


    /**
     * Returns null before the view is created or after it is destroyed, so callers use safe calls.
     */
    private fun getFirstButton(): PowerButton? = view?.findViewById(ViewIds.powerButton1)
    private fun getSecondButton(): PowerButton? = view?.findViewById(ViewIds.powerButton2)
    override val powerButton get() = getFirstButton()

    /**
     * A new list on each access. The position matches the channel id, so buttonList[0] is the
     * first button and buttonList[1] the second. A channelId above 1 would be out of range.
     */
    private val buttonList get() = listOf(
            getFirstButton(),
            getSecondButton()
    )


    /**
     * channelCount defaults to null and is passed through unchanged.
     */
    private fun showChannelDialog(channelId: Int, channelCount: Int? = null) {
        ActionDialogs.ChannelActions.showChannelActions(
                this,
                activity,
                tab,
                channelId,
                channelCount,
                device,
                buttonList[channelId],
                {
                    // The first callback marks only the chosen channel's button as busy.
                    buttonList[channelId]
                            ?.let { it.setProgress() }
                },
                {
                    // The second callback re-applies the stored state for this channel and asks
                    // for updates.
                    applyState(channelId = channelId, requestUpdates = true)
                },
                { newState, newStateText, newMode, syncUi ->
                    applyState(newState, channelId = channelId, mode = newMode, syncUi = syncUi)
                }
        )
    }

    private fun showSettingsDialog(channelId: Int) {
        ActionDialogs.ChannelActions.showChannelMenu(
                this,
                activity,
                tab,
                channelId,
                device,
                buttonList[channelId],
                {
                    buttonList[channelId]?.let {
                        it.setProgress()
                    }
                },
                {
                    applyState(channelId = channelId, requestUpdates = true)
                },
                { requestBody, mode ->
                    applyState(requestBody, channelId = channelId)
                },
        )
    }


    companion object {
        /**
         * Created on the first newInstance call. Each new fragment is appended, and removed again
         * when it is destroyed.
         */
        var instances: MutableList<DeviceTerminalFragment>? = null

        fun newInstance(device: Device): DeviceTerminalFragment {
            if (instances == null)
                instances = arrayListOf()

            return DeviceTerminalFragment().also {
                it.device = device
                instances?.add(it)
            }
        }
    }


    /**
     * Called on a click on the first button
     */
    private fun onFirstButtonClick(v: View) {
        showChannelDialog(0)

        setActiveButton(getFirstButton())
    }

    private fun onFirstButtonLongClick(v: View): Boolean {
        showSettingsDialog(0)

        return true
    }

    /**
     * Releases any hold when the finger lifts or leaves the button. It always returns false, so
     * the click and long-click listeners still receive the event.
     */
    private fun onFirstButtonTouch(v: View, event: MotionEvent): Boolean {
        if (isTouchEnd(event) || !isEventInView(v, event)) {
            releaseHold()
            return false
        }

        return false
    }

    /**
     * Called on a click on the second button
     */
    private fun onSecondButtonClick(v: View) {
        showChannelDialog(1)

        setActiveButton(getSecondButton())
    }

    private fun onSecondButtonLongClick(v: View): Boolean {
        showSettingsDialog(1)

        return true
    }

    private fun onSecondButtonTouch(v: View, event: MotionEvent): Boolean {
        if (isTouchEnd(event) || !isEventInView(v, event)) {
            releaseHold()
            return false
        }

        return false
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.frg_dev_terminal_ch_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()

        // The lambdas read the device each time a name is needed, so a renamed channel shows up
        // without rebinding. A missing device or name gives an empty string.
        getFirstButton()?.getChannelName = { device?.channels?.get(0)?.name ?: "" }
        getSecondButton()?.getChannelName = { device?.channels?.get(1)?.name ?: "" }

        // Badge numbers are 1-based labels, while the channel ids used in the dialogs are 0-based.
        getFirstButton()?.let { it.showBadge(1) }
        getSecondButton()?.let { it.showBadge(2) }

        getFirstButton()?.setOnClickListener(::onFirstButtonClick)
        getFirstButton()?.setOnLongClickListener(::onFirstButtonLongClick)
        getFirstButton()?.setOnTouchListener(::onFirstButtonTouch)

        getSecondButton()?.setOnClickListener(::onSecondButtonClick)
        getSecondButton()?.setOnLongClickListener(::onSecondButtonLongClick)
        getSecondButton()?.setOnTouchListener(::onSecondButtonTouch)
    }

    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }

    /**
     * Unsubscribes the same pair of buttons that onStart's subscribe serves, before the base class
     * stops.
     */
    override fun onStop() {
        unsubscribe(buttonList)

        super.onStop()
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    override fun onDestroy() {
        // Keeps the companion list limited to fragments that have not been destroyed.
        instances?.remove(this)

        super.onDestroy()
    }

    /**
     * Returning false turns off the pull-to-refresh gesture for this fragment.
     */
    override fun isRefreshable(): Boolean {
        return false
    }

    override fun onStart() {
        super.onStart()

        subscribe()
    }

    /**
     * Every state change, from the dialogs or from a refresh, goes through here and updates both
     * buttons together.
     */
    override fun applyState(requestBody: String?, channelId: Int?, mode: SwitchMode?, requestUpdates: Boolean, syncUi: Boolean, ignoreEventOut: Boolean) {
        PowerStateHandler.applyDeviceState(
                device,
                buttonList,
                requestBody,
                channelId,
                mode,
                requestUpdates,
                syncUi,
                ignoreEventOut
        )
    }

    /**
     * A refresh started by the user shows the main progress on both buttons, and a background
     * refresh shows secondary progress. On success, the stored state is applied with updates
     * requested. When a response body arrives, that body is applied. Both paths stop the refresh
     * spinner first and set ignoreEventOut to true.
     */
    override fun onRefresh(swipeRefreshLayout: PullRefreshLayout?, atUserEventLevel: Boolean) = DeviceHelper.ConnectActions.connect(
            this,
            activity,
            tab,
            device,
            atUserEventLevel,
            {
                if (atUserEventLevel)
                    buttonList.forEach { it?.setProgress() }
                else
                    buttonList.forEach { it?.setSecondaryProgress() }
            },
            {
                swipeRefreshLayout?.finishRefreshing()

                applyState(requestUpdates = true, ignoreEventOut = true)
            },
            { body, _ ->
                swipeRefreshLayout?.finishRefreshing()

                applyState(body, ignoreEventOut = true)
            }
    )
}
