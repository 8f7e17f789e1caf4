/*
 * Shows the stored power-on mode as a checked radio button and sends a new one when a button is
 * tapped. A reply holding "ok" stores that mode on the device's channels and sets the activity's
 * result; any other reply, or a failed request, checks the stored mode again. The device must be
 * set, by newInstance or from the arguments, before onViewCreated reads it.
 */
package start

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import app.net.RequestBuilder
import app.ui.argumentDevice
import app.ui.keepDeviceId
import app.ui.showToast
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice

/**
 * The start tab of DeviceSettingAct: the state (off, on or the last one) that the device's outputs
 * take when it powers on, sent with Device?CMD=2&action=start and kept on every channel.
 */
class DeviceStartFragment : Fragment() {
    companion object {
        fun newInstance(device: Device?) = DeviceStartFragment().also {
            it.device = device
            it.keepDeviceId(device)
        }
    }

    private var device: Device? = null
    /**
     * The index of each id is the mode that is sent and stored, so the order must stay off, on,
     * last.
     */
    private val buttons = intArrayOf(R.id.rbStartOff, R.id.rbStartOn, R.id.rbStartLast)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_device_start, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A screen re-created by the system looks its device up again by the id in the arguments.
        if (device == null) device = argumentDevice()
        val group = view.findViewById<RadioGroup>(R.id.rgStartState)
        showStored(group)
        buttons.forEachIndexed { mode, id ->
            view.findViewById<RadioButton>(id).setOnClickListener { setStartState(group, mode) }
        }
    }

    /**
     * Shows the first channel's stored state, or 0 when there is none; coerceIn keeps an odd value
     * such as 5 from indexing past the array, so it is shown as 2.
     */
    private fun showStored(group: RadioGroup) = group.check(buttons[(device?.channels?.firstOrNull()?.powerOnOffState ?: 0).coerceIn(0, 2)])

    private fun setStartState(group: RadioGroup, mode: Int) {
        // A demo device is asked on loopback at the demo server's port, any other device at its
        // LAN address.
        val url = if (device?.isDemo == true) "http://127.0.0.1:${DemoDevice.port}/" else "http://${device?.connIp}/"
        RequestBuilder(requireContext())
            .setUrl("${url}Device?")
            .addParam("CMD", "2")
            .addParam("action", "start")
            .addParam("mode", mode.toString())
            .addParam("pass", device?.password?.trim() ?: "123456789")
            .send({ response ->
                if (response.contains("ok")) {
                    // The mode is set on every channel, and showStored later reads it back from
                    // the first one.
                    device?.channels?.forEach { it.powerOnOffState = mode }
                    device?.let { App.database?.deviceDao?.update(it) }
                    activity?.setResult(Activity.RESULT_OK)
                    showToast(R.string.done_successfully)
                } else {
                    // The tapped button is already checked by now, so the group has to be put back
                    // to the stored mode.
                    showStored(group)
                    showToast(if (response.contains("Wrong_pass")) R.string.incorrect_password else R.string.operation_failed)
                }
            }, {
                // A request that fails also puts the group back to the stored mode.
                showStored(group)
                showToast(R.string.operation_failed)
            })
    }
}
