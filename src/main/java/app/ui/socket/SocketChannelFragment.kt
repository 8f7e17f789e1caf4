/*
 * Shows a device's four socket channels as power buttons and keeps them in step with the device
 * state. Tapping a channel button opens a channel action dialog for that zero-based index and
 * marks the button active. The dialog's callbacks and the pull-to-refresh connect flow both end in
 * applyState, which parses a JSON state into a Response and sets every button from it, or marks
 * buttons as errored when there is no usable state. Buttons are subscribed in onStart and
 * unsubscribed in onStop, and the companion keeps a list of live instances that onDestroy prunes.
 */
package app.ui.socket

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import app.attr.ViewIds
import app.jalvibex.BatteryProtectActions
import app.connect.ActionDialogs
import app.connect.DeviceHelper
import app.remote.ViewMode
import app.ui.base.BaseDeviceFragment
import app.ui.isValidJson
import app.ui.onClick
import com.google.gson.Gson
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode
import com.brideto.data.remote.Response
import com.brideto.ui.customviews.PowerButtonBase
import com.brideto.ui.customviews.SocketPowerButton
import ir.midenor.needtool.views.A3ImageView
import ir.midenor.pullrefreshlayout.PullRefreshLayout

class SocketChannelFragment : BaseDeviceFragment(), BatteryProtectActions {

    override var lockUntil = 0L


    private fun onChannel1Click(view: View) {
        openChannelDialog(0)
        setActiveButton(channel1Button)
    }

    private fun onChannel2Click(view: View) {
        openChannelDialog(1)
        setActiveButton(channel2Button)
    }

    private fun onChannel3Click(view: View) {
        openChannelDialog(2)
        setActiveButton(channel3Button)
    }

    private fun onChannel4Click(view: View) {
        openChannelDialog(3)
        setActiveButton(channel4Button)
    }

    /**
     * Each button getter runs findViewById on every access, so it returns null before the view
     * exists or after it is gone; every caller therefore uses safe calls.
     */
    private val channel1Button get() = view?.findViewById<SocketPowerButton>(ViewIds.socketPowerButton1)
    private val channel2Button get() = view?.findViewById<SocketPowerButton>(ViewIds.socketPowerButton2)
    private val channel3Button get() = view?.findViewById<SocketPowerButton>(ViewIds.socketPowerButton3)
    private val channel4Button get() = view?.findViewById<SocketPowerButton>(ViewIds.socketPowerButton4)

    /**
     * List position equals the zero-based channel index, so allButtons[channel] in the dialog and
     * applyState callbacks expects a channel from 0 to 3.
     */
    private val allButtons: List<PowerButtonBase?>
        get() = listOf(channel1Button, channel2Button, channel3Button, channel4Button)

    private fun openChannelDialog(channel: Int, type: Int? = null) {
        // The first callback puts this channel's button into progress. The second calls applyState
        // with data ignored, which ends in the error branch and marks only this channel's button.
        // The third applies the returned state and passes clock and deviceChanged on to
        // disableChargingProtection.
        ActionDialogs.ChannelActions.showChannelDialog(this, activity, tab, channel, type, device, allButtons[channel],
            {
                allButtons[channel]?.setProgress()
            },
            {
                applyState(stateChannel = channel, ignoreDataState = true)
            },
            { state, clock, mode, deviceChanged ->
                applyState(state = state, stateChannel = channel, stateMode = mode, managerShowRefresh = deviceChanged)
                disableChargingProtection(context, device, clock, channel, deviceChanged)
            })
    }

    override val powerButton: PowerButtonBase?
        get() = channel1Button

    override fun isRefreshable() = false

    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }

    override fun applyState(state: String?, stateChannel: Int?, stateMode: SwitchMode?, ignoreDataState: Boolean, managerShowRefresh: Boolean, internetConnectionTry: Boolean) {
        // With ignoreDataState true, dataState stays null and the method always falls to the error
        // branch. For example, stateChannel = 2 marks only the third button, and a null channel
        // marks all four.
        var dataState = if (ignoreDataState) null else state
        // A missing state falls back to the device's first stored state, or "" when there is none.
        // An empty string also reaches the error branch.
        if (dataState == null && !ignoreDataState) dataState = device?.state?.getOrNull(0) ?: ""

        if (!dataState.isNullOrEmpty() && dataState.isValidJson()) {
            try {
                val response = Gson().fromJson(dataState, Response::class.java)
                // Only a response whose section is ViewMode.State updates the buttons. Any other
                // section leaves them unchanged, with no error shown.
                if (response.section == ViewMode.State)
                    allButtons.forEachIndexed { index, button ->
                        button?.setStateFromInteger(response.powerStateOf(index))
                    }
            } catch (e: Throwable) {
                // A parse or mapping failure is only printed, so the buttons keep their previous
                // look.
                e.printStackTrace()
            }
        } else
            if (stateChannel != null) allButtons[stateChannel]?.setError()
            else allButtons.forEach { it?.setError() }
    }

    override fun onRefresh(srl: PullRefreshLayout?, isRefresh: Boolean): Boolean {
        // The first callback shows full progress on a user refresh and secondary progress
        // otherwise. The second stops the refresh spinner and marks every button errored through
        // applyState with data ignored. The third stops the spinner and applies the received
        // state.
        return DeviceHelper.ConnectActions.connect(this, activity, tab, device, isRefresh, {
            if (isRefresh) allButtons.forEach { it?.setProgress() }
            else allButtons.forEach { it?.setSecondaryProgress() }
        }, {
            srl?.finishRefreshing()
            applyState(ignoreDataState = true)
        }, { state, _ ->
            srl?.finishRefreshing()
            applyState(state = state)
        })
    }

    //#region Life cycles

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view from super is discarded, and the four-channel layout is inflated in its place.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_dev_socket_ch_4, container, false)
    }

    override fun onStart() {
        super.onStart()
        subscribe()
    }

    override fun onStop() {
        // Unsubscribing runs while the view still exists, so the button getters can still find
        // their views.
        unsubscribe(allButtons)
        super.onStop()
    }

    override fun onDestroy() {
        // Removing the instance pairs with the add in createInstance. The list is only cleared
        // entry by entry as fragments are destroyed.
        instances?.remove(this)
        super.onDestroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()

        allButtons.forEach { button ->
            button?.setColors(
                Color.parseColor("#05CA6B"),
                Color.parseColor("#565d69"),
                Color.parseColor("#e53636"),
                Color.parseColor("#dcc507"),
                Color.GRAY
            )
        }

        // Each lambda reads the device's channel when the button invokes it, so renames made after
        // this point are still shown.
        channel1Button?.getChannelName = { device?.channels?.get(0)?.name ?: "" }
        channel2Button?.getChannelName = { device?.channels?.get(1)?.name ?: "" }
        channel3Button?.getChannelName = { device?.channels?.get(2)?.name ?: "" }
        channel4Button?.getChannelName = { device?.channels?.get(3)?.name ?: "" }

        channel1Button?.showBadge(1)
        channel2Button?.showBadge(2)
        channel3Button?.showBadge(3)
        channel4Button?.showBadge(4)

        // Returns 0 instead of a drawable when the channel has no active battery charging
        // protection.
        channel1Button?.getChannelOptionImageSrc = { if (device?.channels?.get(0)?.batteryChargingProtectionActive == true) R.drawable.ic_baseline_battery_charging_full else 0 }
        channel2Button?.getChannelOptionImageSrc = { if (device?.channels?.get(1)?.batteryChargingProtectionActive == true) R.drawable.ic_baseline_battery_charging_full else 0 }
        channel3Button?.getChannelOptionImageSrc = { if (device?.channels?.get(2)?.batteryChargingProtectionActive == true) R.drawable.ic_baseline_battery_charging_full else 0 }
        channel4Button?.getChannelOptionImageSrc = { if (device?.channels?.get(3)?.batteryChargingProtectionActive == true) R.drawable.ic_baseline_battery_charging_full else 0 }

        channel1Button?.setOnClickListener(::onChannel1Click)
        channel2Button?.setOnClickListener(::onChannel2Click)
        channel3Button?.setOnClickListener(::onChannel3Click)
        channel4Button?.setOnClickListener(::onChannel4Click)

        // The battery protect image and progress bar are handed to toggleBatteryProtect, which
        // receives the views it needs to show the current state.
        requireView().findViewById<LinearLayout>(ViewIds.lnrBatteryProtect)?.onClick {
            toggleBatteryProtect(activity as AppCompatActivity?, tab, device,
                requireView().findViewById<A3ImageView>(ViewIds.imgBatteryProtect),
                requireView().findViewById<ProgressBar>(ViewIds.prbBatteryProtect))
        }

    }

    companion object {
        var instances: MutableList<SocketChannelFragment>? = null

        /**
         * The list is created on first use, and each new fragment gets its device before it is
         * registered and returned.
         */
        fun createInstance(device: Device): SocketChannelFragment {
            if (instances == null) instances = mutableListOf()
            val instance = SocketChannelFragment()
            instance.device = device
            instances?.add(instance)
            return instance
        }
    }

    //#endregion
}
