package network

import android.content.Context
import app.net.DeviceConnector
import app.net.UdpResponse
import com.brideto.data.local.db.models.Device
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse

// DeviceConnector's requests and names in the forms the sensor operator and notification code call them.

fun Context.discoverDevice(device: Device?, callback: (UdpResponse?) -> Unit) = DeviceConnector.sendUdpRequest(this, device, callback)

fun Context.sendMqttRequest(
    showProgress: Boolean,
    device: Device?,
    request: MqttRequest,
    onSuccess: (MqttResponse) -> Unit,
    onError: (Throwable) -> Unit
) = DeviceConnector.sendMqttRequest(this, showProgress, device, request, onResponse = onSuccess, onError = onError)

/** The stored device's SSID for a serial (a notification names the device by its serial). */
fun serialToIp(serial: String): String = DeviceConnector.ssidFromSerial(serial)

fun ssidToDestination(ssid: String): String = DeviceConnector.toDestination(ssid)
