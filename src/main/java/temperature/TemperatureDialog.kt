package temperature

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.attr.ViewIds
import app.connection2.Protocol
import app.net.DeviceConnector
import app.net.RequestBuilder
import app.ui.showToast
import app.ui.base.BaseDeviceFragment.Tab
import app.ui.base.DeviceFragment
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.ui.temperature.Temperature
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse
import com.google.gson.Gson
import com.google.android.material.button.MaterialButton

/**
 * The cooler's temperature mode, over its screen: the degree it turns on at and the one it turns
 * off at, read from and written to the device's Temperature page (CMD 1 reads, CMD 2 writes).
 * "On" saves the degrees and hands 1 to the screen, "off" hands 0; either closes the overlay.
 */
open class TemperatureDialog : Fragment() {

    /** The cooler; by default the one the device screen shows. */
    private var device: Device? = DeviceFragment.current?.device
    private var powerState = 0
    private var onResult: (Int) -> Unit = {}
    private var onSpeed = 1

    /** The name the overlay is on the back stack under. */
    protected open val backStackName = "TemperatureFrg"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_temperature, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val onDegree = view.findViewById<NumberPicker>(ViewIds.npOnDegree).apply { minValue = 10; maxValue = 50; value = 28 }
        val offDegree = view.findViewById<NumberPicker>(ViewIds.npOffDegree).apply { minValue = 10; maxValue = 50; value = 24 }
        view.findViewById<MaterialButton>(ViewIds.btnTemperatureOn).apply { isSelected = powerState == 1 }.setOnClickListener {
            request(mapOf("CMD" to 2, "on_degree" to onDegree.value, "on_speed" to onSpeed, "off_degree" to offDegree.value)) { close(1) }
        }
        view.findViewById<MaterialButton>(ViewIds.btnTemperatureOff).apply { isSelected = powerState == 0 }.setOnClickListener { close(0) }
        request(mapOf("CMD" to 1)) { temperatures ->
            temperatures.firstOrNull { it.power == 1 }?.let { onDegree.value = it.degree.coerceIn(10, 50); onSpeed = it.speed }
            temperatures.firstOrNull { it.power == 0 }?.let { offDegree.value = it.degree.coerceIn(10, 50) }
        }
    }

    /** Sends to the Temperature page, over the LAN or MQTT as the device is reached; the reply is the degrees stored. */
    private fun request(values: Map<String, Any>, onReply: (List<Temperature>) -> Unit) {
        val device = device ?: return
        val parse = { text: String? ->
            val temperatures = try {
                Gson().fromJson(text, Array<Temperature>::class.java)?.toList()
            } catch (e: Throwable) {
                null
            }
            view?.post {
                if (temperatures != null) onReply(temperatures)
                else showToast(R.string.encountered_a_problem)
            }
        }
        if (device.isDemo || device.connType in arrayOf(Protocol.UDP, Protocol.UNKNOWN)) {
            // A demo device is served on loopback by the demo server, which answers as the demo device named last.
            if (device.isDemo) DemoDevice.activeSsid = device.ssid
            val host = if (device.isDemo) "127.0.0.1:${DemoDevice.port}" else device.connIp
            RequestBuilder(requireContext()).setUrl("http://$host/Temperature?").apply {
                values.forEach { (key, value) -> addParam(key, value.toString()) }
            }.send({ parse(it) }, { parse(null) })
        } else DeviceConnector.sendMqtt(requireContext(), true, device, MqttRequest("Temperature", values), onResponse = {
            parse((it as? MqttResponse)?.arr?.toString())
        }, onError = { parse(null) })
    }

    private fun close(result: Int) {
        onResult(result)
        if (isAdded) parentFragmentManager.popBackStack(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    object Factory {
        /** tab is the screen's; the degrees go to the device however it is reached. */
        fun create(device: Device?, tab: Tab, powerState: Int, onResult: (Int) -> Unit) = TemperatureDialog().also {
            it.device = device
            it.powerState = powerState
            it.onResult = onResult
        }
    }
}
