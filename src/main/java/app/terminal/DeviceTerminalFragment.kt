package app.terminal

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import app.connect.ChannelHelper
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
class DeviceTerminalFragment: BaseDeviceFragment() {

    private val powerButton: PowerButton?
        get() = view?.findViewById(R.id.powerButton)

    override val powerButtonView: PowerButton? get() = powerButton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.frg_dev_terminal_ch_1, container, false)
    }

    override fun onStateChanged(enabled: Boolean, animate: Boolean) {
        super.onStateChanged(enabled, animate)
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

    override fun onRefreshLayout(
        layout: PullRefreshLayout?,
        isRefresh: Boolean
    ): Boolean = DeviceHelper.ConnectActions.connect(
        this@DeviceTerminalFragment,
        activity,
        channelList,
        device,
        isRefresh,
        onLoading = {
            if (isRefresh)
                powerButton?.resetState()
            else
                powerButton?.setLoading()
        },
        onError = { layout?.finishRefreshing(); applyState(accessed = true, appliesToThemAlso = true) },
        onResponse = { response, _ -> layout?.finishRefreshing(); applyState(title = response, appliesToThemAlso = true) }
    )

    override fun onStart() {
        super.onStart()
        subscribe()
    }

    override fun onStop() {
        unsubscribe(listOf(powerButton))
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()

        powerButton?.setOptionMargins()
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
        return if (isTouchEnd(event) || !isEventInView(v, event)) {
            dismissPopup()
            false
        } else {
            false
        }
    }


    // main commands

    private fun showDeviceDialog(relayId: Int, value: Int? = null) {
        ChannelHelper.ChannelActions.showChannelActions(
            this@DeviceTerminalFragment,
            activity,
            channelList,
            relayId,
            value,
            device,
            powerButton,
            onDismiss = { powerButton?.resetState() },
            onError = { applyState(value = relayId, accessed = true) },
            onResponse = { title, _, switchMode, isFirst -> applyState(title = title, value = relayId, switchMode = switchMode, isFirst = isFirst) }
        )
    }

    private fun showSettingsDialog(relayId: Int) {
        ChannelHelper.ChannelActions.showChannelInputActions(
            this@DeviceTerminalFragment,
            activity,
            channelList,
            relayId,
            device,
            powerButton,
            onDismiss = { powerButton?.resetState() },
            onError = { applyState(value = relayId, accessed = true) },
            onResponse = { body: String, _ -> applyState(title = body, value = relayId) }
        )
    }



    companion object {

        var instances: MutableList<DeviceTerminalFragment>? = null

        fun createFor(device: Device) = DeviceTerminalFragment().apply {
            if (instances == null) instances = mutableListOf()
            this.device = device
            instances?.add(this)
        }

    }

}
