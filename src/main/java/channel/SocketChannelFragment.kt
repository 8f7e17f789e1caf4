package channel

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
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

    private val powerButton1: PowerButtonBase? get() = socketPowerBtn1
    private val powerButton2: PowerButtonBase? get() = socketPowerBtn2
    // Built anew on each read. Position i is the button for channel i, and entries are null while
    // the views are absent.
    private val socketButtons get() = listOf(powerButton1, powerButton2)

    override fun getDefaultSocketButton(): PowerButtonBase? = powerButton1
    override fun isMultiChannel() = false

    override fun updateState(busy: Boolean, enabled: Boolean) {
        super.updateState(busy, enabled)
    }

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
        startUpdates()
    }

    // Updates stop before super.onStop runs.
    override fun onStop() { stopUpdates(socketButtons); super.onStop() }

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

        // Button 1 reads channel index 0 and button 2 reads index 1. The dialog ids below use the
        // same indices.
        powerButton1?.getChannelName = { device?.channels?.get(0)?.name ?: "" }
        powerButton2?.getChannelName = { device?.channels?.get(1)?.name ?: "" }
        powerButton1?.setProgressState(1)
        powerButton2?.setProgressState(2)

        // Gives 0 when protection is off or when the device or channel is null.
        powerButton1?.getChannelOptionImageSrc = { if (device?.channels?.get(0)?.batteryChargingProtectionActive == true) R.drawable.ic_baseline_battery_charging_full else 0 }
        powerButton2?.getChannelOptionImageSrc = { if (device?.channels?.get(1)?.batteryChargingProtectionActive == true) R.drawable.ic_baseline_battery_charging_full else 0 }

        powerButton1?.setOnClickListener { showChannelDialog(0); highlightButton(powerButton1) }
        powerButton2?.setOnClickListener { showChannelDialog(1); highlightButton(powerButton2) }
        cvRefreshBatteryProtect?.setThrottledClickListener {
            refreshJalviBex(
                activity as AppCompatActivity?,
                connection, device,
                imgBatteryProtect,
                prbBatteryProtect
            )
        }

    }

    // Buttons show their power state while enabled and power off otherwise. A failure clears the
    // body and a success renders it.
    override fun onPullRefresh(layout: PullRefreshLayout?, enabled: Boolean) =
        runRefresh(
            activity, connection, device, enabled,
            onStart = { for (child in socketButtons) { if (enabled) child?.refreshPowerState() else child?.setPowerOff() } },
            onFailure = { layout?.finishRefreshing(); refreshDevice(clearBody = true) },
            onSuccess = { body, _ -> layout?.finishRefreshing(); refreshDevice(body) },
        )

    override fun refreshDevice(
        body: String?,
        index: Int?,
        mode: SwitchMode?,
        clearBody: Boolean,
        showProgress: Boolean,
        animate: Boolean
    ) {
        // Without a body the first stored state of the device is shown
        val state = when {
            // clearBody wins over body, so the state becomes null and only the clearing branches
            // below run.
            clearBody -> null
            body != null -> body
            else -> device?.state?.get(0) ?: ""
        }

        if (!state.isNullOrEmpty() && state.isValidJson()) {
            try {
                val response = Gson().fromJson(state, Response::class.java)
                // Only State responses change the buttons. A parse error is printed and leaves
                // them as they were.
                if (response.section == ViewMode.State) {
                    socketButtons.forEachIndexed { i, child ->
                        child?.setStateFromInteger(response.powerStateOf(i))
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else if (index != null) {
            // index must be 0 or 1, since socketButtons holds two entries.
            socketButtons[index]?.clearPowerState()
        } else
            for (child in socketButtons) child?.clearPowerState()
    }

    private fun showChannelDialog(id: Int, totalCount: Int? = null) {
        // sendCommand renders the body for this channel first, then sends the command.
        showChannelActions(
            activity = activity,
            connection = connection,
            channelId = id,
            totalChannels = totalCount,
            device = device,
            anchorView = socketButtons[id],
            onRender = { socketButtons[id]?.refreshPowerState() },
            onRefresh = { refreshDevice(index = id, clearBody = true) },
            sendCommand = { body, command, mode, enabled -> refreshDevice(body = body, index = id, mode = mode, showProgress = enabled); sendChannelCommand(context, device, command, id, enabled) }
        )
    }

    companion object {
        var instances: MutableList<SocketChannelFragment>? = null

        fun newInstance(device: Device): SocketChannelFragment {
            // The list is created on the first call, and every fragment built here is appended to
            // it.
            if (instances == null) instances = mutableListOf()
            return SocketChannelFragment().apply {
                this.device = device
                instances?.add(this)
            }
        }
    }

}
