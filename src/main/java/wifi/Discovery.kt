package wifi

import app.net.Hosts
import app.net.UdpResponse
import app.ui.runInBackground
import app.ui.runOnMainThread
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Looks for devices on the LAN: after firstAttemptDelay ms the packet is broadcast on the UDP
 * port, and every device that answers within 3 s is handed on, together, to callback on the main
 * thread (an empty list when none does).
 */
fun connect(networkScan: List<Byte>, firstAttemptDelay: Long, callback: (List<UdpResponse>) -> Unit) = runInBackground {
    val answers = ArrayList<UdpResponse>()
    try {
        Thread.sleep(firstAttemptDelay)
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.soTimeout = 3000
            val data = networkScan.toByteArray()
            socket.send(DatagramPacket(data, data.size, InetAddress.getByName(Hosts.broadcastIp), Hosts.udpPort))
            while (true) {
                val packet = DatagramPacket(ByteArray(2048), 2048)
                socket.receive(packet)
                answers.add(UdpResponse(packet))
            }
        }
    } catch (e: SocketTimeoutException) {
        // The answers are in.
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    runOnMainThread { callback(answers) }
}
