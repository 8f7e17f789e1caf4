package com.brideto.data.local.models

import app.net.Hosts
import com.brideto.App
import java.net.DatagramPacket
import java.net.DatagramSocket
import org.json.JSONObject

object DiscoveryListener : () -> Unit {

    override fun invoke() {
        // Blocks, polling once a second, until the network is ready.
        while (! App.isActive) Thread.sleep(1000)
        val buffer = ByteArray(16 * 1024)
        val packet = DatagramPacket(buffer, buffer.size)
        try {
            // Binding the UDP port (Hosts.udpPort, 5218) throws if it is taken, which ends the
            // listener.
            DemoDevice.udpSocket = DatagramSocket(Hosts.udpPort)
            DemoDevice.udpSocket?.broadcast = true
            while (! DemoDevice.broadcastEnabled) {
                // Blocks; closing the socket elsewhere throws here and ends the loop.
                DemoDevice.udpSocket?.receive(packet)
                val data = JSONObject()
                data.put("port", packet.port)
                data.put("data", String(buffer, 0, packet.length, Charsets.ISO_8859_1))
                DemoDevice.CREATOR.statusEvents.postValue(data.toString())
            }
        } catch (e: Throwable) {
            // Receiving stops once the socket is closed or fails
        }
        try {
            DemoDevice.udpSocket?.close()
        } catch (e: Throwable) {
        }
    }

}
