package app.net

import android.content.Context
import app.ui.englishToPersianDigits
import com.brideto.data.local.db.models.Device
import com.brideto.utils.connection.mqtt.MqttRequest

// The forms in which the screens call DeviceConnector's requests.

/** Finds the device on the LAN: the answer's url is its address, null when it doesn't answer. */
fun Context.connect(device: Device?, callback: (UdpResponse?) -> Unit) = DeviceConnector.sendUdpRequest(this, device, callback)

fun Context.sendUdp(device: Device?, callback: (UdpResponse?) -> Unit) = DeviceConnector.sendUdpRequest(this, device, callback)

fun Context.sendRequest(device: Device?, callback: (UdpResponse?) -> Unit) = DeviceConnector.sendUdpRequest(this, device, callback)

fun Context.requestUdpResponse(device: Device?, callback: (UdpResponse?) -> Unit) = DeviceConnector.sendUdpRequest(this, device, callback)

fun Context.sendHttp(device: Device?, onResponse: (UdpResponse?) -> Unit) = DeviceConnector.sendUdpRequest(this, device, onResponse)

/** A request to the device through the broker (DeviceConnector.sendMqttRequest). */
fun Context.connect(
    showProgress: Boolean,
    device: Device?,
    request: MqttRequest,
    reconnect: Boolean,
    onResponse: (Any) -> Unit,
    onError: (Throwable) -> Unit
) = DeviceConnector.sendMqttRequest(this, showProgress, device, request, reconnect, onResponse = onResponse, onError = onError)

fun Context.sendMqtt(persist: Boolean, device: Device?, request: MqttRequest, onResponse: (Any) -> Unit, onTimeout: () -> Unit) =
    DeviceConnector.sendMqttRequest(this, persist, device, request, onResponse = onResponse, onError = { onTimeout() })

fun Context.sendMqtt(persist: Boolean, device: Device?, request: MqttRequest, onFailure: () -> Unit, onSuccess: (Any) -> Unit) =
    DeviceConnector.sendMqttRequest(this, persist, device, request, onResponse = onSuccess, onError = { onFailure() })

/** The device's MQTT account name, which the device API takes as the username. */
fun Device.getHost(): String = mqttUsername ?: ""

/** The device's serial, which tells it from the others of its model. */
fun Device.uniqueId(): String = DeviceConnector.getSerial(this)

/** The access point and autoload settings come with firmware 4. */
val Device.supportsAp: Boolean get() = (version ?: 0.0) >= 4.0

val Device.supportsAutoload: Boolean get() = (version ?: 0.0) >= 4.0

fun String.toPersianDigits(): String = englishToPersianDigits()
