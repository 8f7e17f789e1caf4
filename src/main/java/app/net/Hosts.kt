package app.net

/**
 * The addresses the app reaches, as settings. Each default is the value the app was made with;
 * runs and tests on one machine set them to 127.0.0.1 (and free ports) before the first request.
 */
object Hosts {
    /** The vendor's server: MQTT broker (host, scheme, port) and device API (https://brokerHost). */
    var brokerHost = "vendor.example"
    var brokerScheme = "tcp"
    var brokerPort = 1883
    /** The server's host name and address, as the connection debug screen probes them. */
    var serverName = "vendor.example"
    var serverIp = "203.0.113.29"
    /** Base of the app API (updates, firmware, privacy page). */
    var appApiUrl = "https://vendor.example"
    var countlyServerUrl = "https://vendor.example"
    var countlyAppKey = "brideto-android"
    var relogServer = ""
    var relogDevice = ""
    /** A device's own access point gives the phone this address for the device. */
    var deviceIp = "192.168.2.1"
    /** UDP: where discovery and commands go when the device's address is not known, and the port. */
    var broadcastIp = "255.255.255.255"
    var subnetBroadcastIp = "192.168.1.255"
    var udpPort = 5218
    /** The devices' web port; an answer over UDP names only the address. */
    var deviceHttpPort = 80
    /** A device's web address at host, with deviceHttpPort when it is not 80 and no slash at the end. */
    fun deviceUrl(host: String?): String = if (deviceHttpPort == 80) "http://$host" else "http://$host:$deviceHttpPort"
    /** The web address of a device at deviceIp (its own access point). */
    val deviceUrl: String get() = deviceUrl(deviceIp)
    /** The connection debug screen: the sites it fetches over HTTPS, and this phone's address for its UDP sweep (null: the first interface's). */
    var debugSites = listOf("https://vendor-ir.example/", "https://vendor-com.example/", "https://time.ir/", "https://irancell.ir/", "https://tci.ir/", "https://mci.ir/", "https://aparat.com/")
    var localIp: String? = null
}
