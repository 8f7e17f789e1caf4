/*
 * Handles one received packet for a demo device. It reads the sender port and payload from the
 * JSON that DiscoveryListener builds and checks whether the payload is addressed to this device's
 * SSID. If it is, it builds a reply from the responder for the device's type and posts it to
 * alertEvents, where ObserverSetup's observer sends it back over UDP. Any exception is printed and
 * the packet is dropped.
 */
package com.brideto.data.local.models

import app.net.DeviceConnector
import org.json.JSONObject

class PacketHandler(
    private val message: String,
    private val device: DemoDevice
) : () -> Unit {
    override fun invoke() {
        try {
            val message = JSONObject(message)
            val port = message.getInt("port")
            val data = message.getString("data")
            // ISO-8859-1 turns each char back into the single byte DiscoveryListener decoded it
            // from, so the buffer equals the received datagram bytes.
            val buffer = data.toByteArray(Charsets.ISO_8859_1)
            // Packets of 15 bytes or fewer are ignored, so the smallest packet handled has 16
            // bytes.
            if (buffer.size <= 15) return
            // Each signed byte becomes its decimal text with no separator, so the bytes 1, -2, 65
            // give "1-265".
            val bleStr = buffer.joinToString("")
            // The $ anchor means the escaped SSID must appear at the very end of that decimal
            // string.
            val ssidRegEx = DeviceConnector.escape(device.ssid) + "$"
            // Only answer packets addressed to this device's SSID
            if (Regex(ssidRegEx).containsMatchIn(bleStr)) {
                // This is set before dispatch, so it holds the last matched SSID even when the
                // type has no responder.
                DemoDevice.activeSsid = device.ssid
                val data = JSONObject()
                data.put("port", port)
                // Several types share one responder. An unlisted type yields "", and a reply with
                // empty data is still posted.
                val statMessage = when (device.type) {
                    DeviceType.B_PATROM -> device.applyCommand(buffer)
                    DeviceType.TERMINAL_CH_1 -> device.describeStatus(buffer)
                    DeviceType.TERMINAL_CH_2 -> device.toggleAndReportPulse(buffer)
                    DeviceType.TERMINAL_CH_4 -> device.toggleAndReportPulse(buffer)
                    DeviceType.TERMINAL_CH_6 -> device.toggleAndReportPulse(buffer)
                    DeviceType.TERMINAL_B_CH_2 -> device.toggleAndReportPulse(buffer)
                    DeviceType.TERMINAL_P_CH_1 -> device.describeStatus(buffer)
                    DeviceType.TERMINAL_C_CH_4 -> device.toggleAndReportPulse(buffer)
                    DeviceType.SOCKET_CH_2 -> device.toggleAndReportSimple(buffer)
                    DeviceType.SOCKET_CH_4 -> device.toggleAndReportSimple(buffer)
                    DeviceType.SOCKET_CH_6 -> device.toggleAndReportSimple(buffer)
                    DeviceType.SOCKET_B_CH_2 -> device.toggleAndReportSimple(buffer)
                    DeviceType.SOCKET_B_CH_4 -> device.toggleAndReportSimple(buffer)
                    DeviceType.COOLER_CTRL ->
                        device.toggleChannel(buffer)
                    DeviceType.COOLER_CTRL_B ->
                        device.toggleChannel(buffer)
                    DeviceType.COOLER_CTRL_C ->
                        device.toggleChannel(buffer)
                    DeviceType.COOLER_CTRL_M -> device.updateChannelState(buffer)
                    DeviceType.REMOTE -> device.toggleAndReport(buffer)
                    DeviceType.WALLSOCKET -> device.toggleAndReportDelayed(buffer)
                    DeviceType.WALLSWITCH -> device.toggleAndReportDelayed(buffer)
                    DeviceType.WALLSWITCHB -> device.toggleAndReportDelayed(buffer)
                    DeviceType.LANBEZO_SENSOR -> device.lanbezoStateResponse(buffer)
                    else -> ""
                }
                data.put("data", statMessage)
                // The port is echoed so that the reply is sent back to the sender's port number.
                DemoDevice.CREATOR.alertEvents.postValue(data.toString())
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
