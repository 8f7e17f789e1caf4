/*
 * Shows a two-socket device as two power buttons, each tied to a channel-actions dialog, plus a
 * battery-protect toggle. All button state goes through applyState, which both refresh callbacks
 * and dialog callbacks call with a response body or an error request. The buttons come from
 * synthetic view accessors, so they are null until the view exists. subscribe in onStart is paired
 * with unsubscribe of both buttons in onStop. A companion list holds every instance made by
 * newInstance until its onDestroy.
 */
package channel

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import app.connect.ActionDialogs
import app.connect.DeviceHelper
import app.jalvibex.BatteryProtectActions
import app.remote.ViewMode
import app.ui.base.BaseDeviceFragment
import app.ui.isValidJson
import app.ui.setThrottledClickListener
import com.google.gson.Gson
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.SwitchMode
import com.brideto.data.remote.Response
import com.brideto.ui.customviews.PowerButtonBase
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import kotlinx.android.synthetic.main.frg_dev_socket_ch_2.*

class SocketChannelFragment : BaseDeviceFragment(), BatteryProtectActions {

    override var lockUntil = 0L

    private val powerButton1: PowerButtonBase? get() = socketPowerBtn1
    private val powerButton2: PowerButtonBase? get() = socketPowerBtn2
    // Position i is channel i: applyState and showChannelDialog index this list, so its order must
    // match the channel indices 0 and 1.
    private val socketButtons get() = listOf(powerButton1, powerButton2)

    override val powerButton: PowerButtonBase? get() = powerButton1
    override fun isRefreshable() = false

    override fun onDeviceChanged(deleted: Boolean, updated: Boolean) {
        super.onDeviceChanged(deleted, updated)
    }

    // The base onCreateView still runs, but the view returned is always the inflated socket
    // layout, not attached to group.
    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        group: android.view.ViewGroup?,
        bundle: android.os.Bundle?
    ): android.view.View? =
        super.onCreateView(inflater, group, bundle).run {
            inflater.inflate(R.layout.frg_dev_socket_ch_2, group, false)
        }

    public override fun onStart() {
        super.onStart()
        subscribe()
    }

    override fun onStop() { unsubscribe(socketButtons); super.onStop() }

    override fun onDestroy() { instances?.remove(this); super.onDestroy() }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: android.view.View, bundle: android.os.Bundle?) {
        super.onViewCreated(view, bundle)
        initViews()

        powerButton1?.setColors(
            android.graphics.Color.parseColor("#05CA6B"),
            android.graphics.Color.parseColor("#565d69"),
            android.graphics.Color.parseColor("#e53636"),
            android.graphics.Color.parseColor("#dcc507"),
            android.graphics.Color.GRAY
        )
        powerButton2?.setColors(
            android.graphics.Color.parseColor("#05CA6B"),
            android.graphics.Color.parseColor("#565d69"),
            android.graphics.Color.parseColor("#e53636"),
            android.graphics.Color.parseColor("#dcc507"),
            android.graphics.Color.GRAY
        )

        // The lambdas read device on each call, so a later device change shows without rebinding,
        // and a null device or channel name gives an empty label.
        powerButton1?.getChannelName = { device?.channels?.get(0)?.name ?: "" }
        powerButton2?.getChannelName = { device?.channels?.get(1)?.name ?: "" }
        powerButton1?.showBadge(1)
        powerButton2?.showBadge(2)

        // Returns 0 to mean no option image when protection is off or unknown for that channel.
        powerButton1?.getChannelOptionImageSrc = { if (device?.channels?.get(0)?.batteryChargingProtectionActive == true) R.drawable.ic_baseline_battery_charging_full else 0 }
        powerButton2?.getChannelOptionImageSrc = { if (device?.channels?.get(1)?.batteryChargingProtectionActive == true) R.drawable.ic_baseline_battery_charging_full else 0 }

        powerButton1?.setOnClickListener { showChannelDialog(0); setActiveButton(powerButton1) }
        powerButton2?.setOnClickListener { showChannelDialog(1); setActiveButton(powerButton2) }
        cvRefreshBatteryProtect?.setThrottledClickListener {
            toggleBatteryProtect(
                activity as AppCompatActivity?,
                tab, device,
                imgBatteryProtect,
                prbBatteryProtect
            )
        }

    }

    // The callbacks run in turn: progress on both buttons (primary while enabling, secondary while
    // disabling), then on failure an error state, and on success the returned body.
    override fun onRefresh(layout: PullRefreshLayout?, enabled: Boolean) =
        DeviceHelper.ConnectActions.connect(
            this, activity, tab, device, enabled,
            { for (child in socketButtons) { if (enabled) child?.setProgress() else child?.setSecondaryProgress() } },
            { layout?.finishRefreshing(); applyState(clearBody = true) },
            { body, _ -> layout?.finishRefreshing(); applyState(body) },
        )

    override fun applyState(
        body: String?,
        index: Int?,
        mode: SwitchMode?,
        clearBody: Boolean,
        showProgress: Boolean,
        animate: Boolean
    ) {
        // Without a body the first stored state of the device is shown
        val state = when {
            // clearBody overrides any body, so the state is null and the error branch runs, e.g.
            // applyState(index = 1, clearBody = true) marks only the second button as failed.
            clearBody -> null
            body != null -> body
            else -> device?.state?.getOrNull(0) ?: ""
        }

        // An empty stored state also falls to the error branch; valid JSON of a section other than
        // State changes nothing.
        if (!state.isNullOrEmpty() && state.isValidJson()) {
            try {
                val response = Gson().fromJson(state, Response::class.java)
                if (response.section == ViewMode.State) {
                    // Button i takes the power state the response reports for channel i.
                    socketButtons.forEachIndexed { i, child ->
                        child?.setStateFromInteger(response.powerStateOf(i))
                    }
                }
            } catch (e: Throwable) {
                // A parse failure is only printed, so the buttons keep their previous look.
                e.printStackTrace()
            }
        } else if (index != null) {
            // index must be 0 or 1, the size of socketButtons.
            socketButtons[index]?.setError()
        } else
            for (child in socketButtons) child?.setError()
    }

    private fun showChannelDialog(id: Int, totalCount: Int? = null) {
        // The dialog's callbacks mark this channel's button busy, flag it as failed, or apply the
        // returned body for this index and then pass the command to disableChargingProtection for
        // the same channel.
        ActionDialogs.ChannelActions.showChannelActions(
            this,
            activity,
            tab,
            id,
            totalCount,
            device,
            socketButtons[id],
            { socketButtons[id]?.setProgress() },
            { applyState(index = id, clearBody = true) },
            { body, command, mode, enabled -> applyState(body = body, index = id, mode = mode, showProgress = enabled); disableChargingProtection(context, device, command, id, enabled) }
        )
    }

    companion object {
        /**
         * Created on the first newInstance call, and each fragment stays here until its onDestroy
         * removes it.
         */
        var instances: MutableList<SocketChannelFragment>? = null

        fun newInstance(device: Device): SocketChannelFragment {
            if (instances == null) instances = mutableListOf()
            return SocketChannelFragment().apply {
                this.device = device
                instances?.add(this)
            }
        }
    }

}
