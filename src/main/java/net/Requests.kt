package net

import android.content.Context
import app.net.DeviceConnector
import app.net.UdpResponse
import com.brideto.data.local.db.models.Device
import com.brideto.utils.connection.mqtt.MqttRequest

// DeviceConnector's requests in the forms the battery protection calls them.

fun Context.connectUdp(device: Device?, callback: (UdpResponse?) -> Unit) = DeviceConnector.sendUdpRequest(this, device, callback)

fun Context.connect(showProgress: Boolean, device: Device?, request: MqttRequest, onResponse: (Any) -> Unit, onError: (Throwable) -> Unit) =
    DeviceConnector.sendMqttRequest(this, showProgress, device, request, onResponse = onResponse, onError = onError)

/** The serial in the SSID, which the battery protection stores for its device. */
fun String.ssidVersionCheck(): String = DeviceConnector.serialFromSsid(this)
