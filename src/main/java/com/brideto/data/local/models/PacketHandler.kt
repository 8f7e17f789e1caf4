package com.brideto.data.local.models

import app.net.DeviceConnector
import org.json.JSONObject
import s9.d_2
import s9.j_2

/**
 * Answers one UDP message on behalf of one demo device. The message is JSON holding the sender's
 * port and the packet data.
 */
class PacketHandler(
    private val message: String,
    private val device: DemoDevice
) : () -> Unit {
    override fun invoke() {
        try {
            val message = JSONObject(message)
            val port = message.getInt("port")
            val data = message.getString("data")
            val buffer = data.toByteArray(d_2.g)
            // Packets of 15 bytes or fewer are ignored without any reply.
            if (buffer.size <= 15) return
            // Joins the signed byte values as decimal text with no separator. For example, bytes
            // 65 and 66 become "6566".
            val bleStr = buffer.joinToString("")
            // Anchored at the end, so the joined text must end with the escaped SSID.
            val ssidRegEx = DeviceConnector.escape(device.ssid) + "$"
            // Only answer packets addressed to this device's SSID
            if (j_2(ssidRegEx).b(bleStr)) {
                DemoDevice.activeSsid = device.ssid
                val data = JSONObject()
                data.put("port", port)
                // Several device types share one command handler. Types not listed get an empty
                // data string, yet a reply is still posted.
                val statMessage = when (device.type2) {
                    DeviceType.B_PATROM -> DemoDevice.executeCommand(device, buffer)
                    DeviceType.TERMINAL_CH_1 -> DemoDevice.describeStatusCommand(device, buffer)
                    DeviceType.TERMINAL_CH_2 -> DemoDevice.toggleAndReportPulseCommand(
                        device,
                        buffer
                    )
                    DeviceType.TERMINAL_CH_4 -> DemoDevice.toggleAndReportPulseCommand(
                        device,
                        buffer
                    )
                    DeviceType.TERMINAL_CH_6 -> DemoDevice.toggleAndReportPulseCommand(
                        device,
                        buffer
                    )
                    DeviceType.TERMINAL_B_CH_2 -> DemoDevice.toggleAndReportPulseCommand(
                        device,
                        buffer
                    )
                    DeviceType.TERMINAL_P_CH_1 -> DemoDevice.describeStatusCommand(device, buffer)
                    DeviceType.TERMINAL_C_CH_4 -> DemoDevice.toggleAndReportPulseCommand(
                        device,
                        buffer
                    )
                    DeviceType.SOCKET_CH_2 -> DemoDevice.toggleAndReportSimpleCommand(
                        device,
                        buffer
                    )
                    DeviceType.SOCKET_CH_4 -> DemoDevice.toggleAndReportSimpleCommand(
                        device,
                        buffer
                    )
                    DeviceType.SOCKET_CH_6 -> DemoDevice.toggleAndReportSimpleCommand(
                        device,
                        buffer
                    )
                    DeviceType.SOCKET_B_CH_2 -> DemoDevice.toggleAndReportSimpleCommand(
                        device,
                        buffer
                    )
                    DeviceType.SOCKET_B_CH_4 -> DemoDevice.toggleAndReportSimpleCommand(
                        device,
                        buffer
                    )
                    DeviceType.COOLER_CTRL ->
                        DemoDevice.toggleChannelCommand(device, buffer)
                    DeviceType.COOLER_CTRL_B ->
                        DemoDevice.toggleChannelCommand(device, buffer)
                    DeviceType.COOLER_CTRL_C ->
                        DemoDevice.toggleChannelCommand(device, buffer)
                    DeviceType.COOLER_CTRL_M -> DemoDevice.updateChannelStateCommand(
                        device,
                        buffer
                    )
                    DeviceType.REMOTE -> DemoDevice.toggleAndReportCommand(device, buffer)
                    DeviceType.WALLSOCKET -> DemoDevice.toggleAndReportDelayedCommand(
                        device,
                        buffer
                    )
                    DeviceType.WALLSWITCH -> DemoDevice.toggleAndReportDelayedCommand(
                        device,
                        buffer
                    )
                    DeviceType.WALLSWITCHB -> DemoDevice.toggleAndReportDelayedCommand(
                        device,
                        buffer
                    )
                    DeviceType.LANBEZO_SENSOR -> DemoDevice.lanbezoStateCommand(device, buffer)
                    else -> ""
                }
                data.put("data", statMessage)
                // BroadcastRequestHandler observes alertEvents and broadcasts this reply to the
                // original sender's port.
                DemoDevice.CREATOR.alertEvents.postValue(data.toString())
            }
        } catch (e: Throwable) {
            // Bad JSON or a failing command handler is only logged, and no reply is posted.
            e.printStackTrace()
        }
    }
}
