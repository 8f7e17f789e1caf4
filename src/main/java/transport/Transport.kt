package transport

import android.content.Context
import app.connection2.Protocol
import app.mqtt.MqttManager
import app.net.Hosts
import app.net.DeviceConnector
import app.ui.extractHost
import app.ui.runInBackground
import com.brideto.data.local.db.models.Device
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Whether the device can be reached, and how: first on the LAN over UDP (callback(true, UDP, its
 * address)), else through the broker with its MQTT account (callback(true, MQTT, null)), else
 * callback(false, null, null). forceReconnect reconnects an MQTT client that exists already.
 */
fun Context.pingDevice(device: Device?, forceReconnect: Boolean, callback: (Boolean, Protocol?, String?) -> Unit) {
    DeviceConnector.sendUdpRequest(this, device) { response ->
        if (response != null) {
            callback(true, Protocol.UDP, response.url.extractHost())
            return@sendUdpRequest
        }
        val manager = MqttManager.get(applicationContext)
        val id = device?.mqttUsername
        manager.connect(id, device?.mqttPassword, forceReconnect || id == null || !manager.clients.has(id)) { connected, _ ->
            if (connected) callback(true, Protocol.MQTT, null) else callback(false, null, null)
        }
    }
}

/** Sends raw bytes to the device whose access point the phone is on; nothing answers them. */
fun Context.sendBytes(data: List<Byte>) = runInBackground {
    try {
        DatagramSocket().use {
            val bytes = data.toByteArray()
            it.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(Hosts.deviceIp), Hosts.udpPort))
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
