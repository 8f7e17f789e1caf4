package app.net

import java.net.DatagramPacket

data class UdpResponse(var url: String, var response: String){
    /**
     * Decodes only the received bytes; the sender's IP forms the url, with the devices' web port
     * when it is not 80.
     */
    constructor(datagramPacket: DatagramPacket): this("", "") {
        val responseHost = datagramPacket.address.hostAddress
        val dataResponse = String(datagramPacket.data, 0, datagramPacket.length, Charsets.UTF_8)
        this.url = Hosts.deviceUrl(responseHost) + "/"
        this.response = dataResponse
    }
}
