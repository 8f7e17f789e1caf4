/*
 * Sends a reply posted to alertEvents out over UDP. The JSON's data field is encoded as UTF-8 and
 * sent on a background thread from the shared socket to the broadcast address, at the port the
 * message names. Nothing is sent while the socket is null.
 */
package com.brideto.data.local.models

import app.net.Hosts
import app.ui.runInBackground
import java.net.DatagramPacket
import java.net.InetAddress
import org.json.JSONObject

object BroadcastRequestHandler : (String) -> Unit {

    override fun invoke(message: String) {
        // Malformed JSON throws here, before the try block.
        val message = JSONObject(message)
        val data = message.getString("data")
        val buffer = data.toByteArray(Charsets.UTF_8)
        runInBackground {
            try {
                val socket = DemoDevice.udpSocket
                if (socket != null) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    // Limited broadcast by default (Hosts.broadcastIp); needs the broadcast flag that
                    // DiscoveryListener sets.
                    packet.address = InetAddress.getByName(Hosts.broadcastIp)
                    packet.port = message.getInt("port")
                    socket.send(packet)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
