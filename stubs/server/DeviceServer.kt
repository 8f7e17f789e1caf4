/*
 * Stand-in for one of the vendor's Wi-Fi devices on the LAN (a device: not rebuilt). On 127.0.0.1 it
 * answers the UDP discovery and command packets on udpPort (5218 on a real LAN) and the HTTP pages
 * that the add-device chain, the modem, network, remote-user, output and upgrade screens, a cooler's temperature overlay and the
 * state refresh read, all from its own state.
 */
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class DeviceServer(
    val model: String = "PSH213-4",
    val serial: String = "12345678",
    channelCount: Int = 4,
    udpPort: Int = 5218,
) {
    /** APSSID: the device's own access point, named after its model and serial. */
    var ssid = "ACME($model)$serial"
    var mac = "a4:cf:12:00:00:01"
    var version = 1.25
    /** known_name; the device sends it as UTF-8 bytes with no charset, as the app expects. */
    var name = "Device $serial"
    /** lamp_type, set with Device?CMD=2&action=base&type=(ctrlType + 11). */
    var ctrlType = 0
    /** The password that Device?CMD=2 settings other than AP and autoload need. */
    var password = "123456789"
    var mqttId = "dev$serial"
    var mqttPassword = "mqtt$serial"
    val channels = ByteArray(channelCount)
    /** Saved routers ("modems"), at most three; the first is the one the device is connected to. */
    val modems = CopyOnWriteArrayList<String>()
    /** Networks that Networks?CMD=12 finds. */
    val visibleNetworks = CopyOnWriteArrayList<String>()
    var apMode = 0
    /** Networks?CMD=3: a fixed address on the router (static) or one the router assigns. */
    var staticIp = false
    var ip = ""
    var gateway = ""
    var subnet = ""
    var autoload = false
    var firmware: ByteArray? = null
    /** The code of the remote key the device hears while learning (Device?CMD=10&ch answers "ch<n>:<code>", Learn?CMD=1 {"code"}). */
    var remoteKey = 0L
    /** A cooler's two steps (Temperature?CMD=2): the degree it turns off at, and the one it turns on at with its speed. */
    var offDegree = 20
    var onDegree = 30
    var onSpeed = 0
    /** What Device?CMD=9&c= set on each output (name, icon, timeout...), by the output's id; CMD=30&c= deletes the output. */
    val outputs = ConcurrentHashMap<String, Map<String, String>>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val udp = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), udpPort))
    val httpPort: Int get() = http.address.port
    val udpPort: Int get() = udp.localPort
    /** yourIP: where the app reaches the device, in the "127.0.0.1:port" form of the app's own demo devices. */
    var reportedIp = "127.0.0.1:$httpPort"
    val baseUrl: String get() = "http://127.0.0.1:$httpPort/"

    init {
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (t: Throwable) {
                reply(exchange, t.toString())
            }
        }
    }

    fun start() = apply {
        http.start()
        thread(isDaemon = true, name = "DeviceServer-udp") {
            val buffer = ByteArray(2048)
            while (!udp.isClosed) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    udp.receive(packet)
                    val answer = command(packet.data.copyOf(packet.length)) ?: continue
                    udp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                } catch (e: Exception) {
                    // The socket was closed by stop(), or a packet could not be answered.
                }
            }
        }
    }

    fun stop() {
        udp.close()
        http.stop(0)
    }

    /**
     * A packet is [flag, group, action, channel, ...] padded to 15 bytes, then the serial as one digit
     * a byte (DeviceUpgradeAct); discovery is 02 03 01 and zeros (DevicesFragment, ConnectionDebugDialog).
     * Group 1 switches a channel (action 1 off, 2 on, 3 toggle), group 3 reads; the answer is the
     * channel states as digits.
     */
    private fun command(packet: ByteArray): ByteArray? {
        if (packet.size < 3) return null
        val discovery = packet[0] == 2.toByte() && packet[1] == 3.toByte() && packet[2] == 1.toByte() && packet.drop(3).all { it == 0.toByte() }
        val addressed = packet.size > 15 && packet.drop(15).joinToString("") == serial
        if (!discovery && !addressed) return null
        val channel = packet.getOrNull(3)?.toInt() ?: 0
        if (addressed && packet[1] == 1.toByte() && channel in channels.indices) {
            when (packet[2].toInt()) {
                1 -> channels[channel] = 0
                2 -> channels[channel] = 1
                3 -> channels[channel] = (1 - channels[channel]).toByte()
            }
        }
        return channels.joinToString("").toByteArray()
    }

    private fun handle(exchange: HttpExchange) {
        val query = VendorApiServer.params(exchange.requestURI.rawQuery)
        val cmd = query["CMD"]
        when (exchange.requestURI.path) {
            "/Networks" -> reply(exchange, when (cmd) {
                "1" -> Gson().toJson(mapOf(
                    "APSSID" to ssid,
                    "APmacAddress" to mac,
                    "yourIP" to reportedIp,
                    "STA_SSID" to (modems.firstOrNull() ?: ""),
                    "device_id" to serial,
                    "device_ver" to "$model:$version",
                ))
                "2" -> query["ssid"]?.let { modems.add(it); "ok" } ?: "error"
                "3" -> "ok".also { staticIp = query["static"] == "1"; ip = query["ip"] ?: ""; gateway = query["gateway"] ?: ""; subnet = query["subnet"] ?: "" }
                "13" -> Gson().toJson(mapOf("ID" to mqttId, "pass" to mqttPassword))
                "12" -> Gson().toJson(mapOf("APs" to visibleNetworks.map { mapOf("ssid" to it) }))
                "6" -> when (val id = query["ID"]?.toIntOrNull()) {
                    in 1..3 -> if (modems.size >= id!!) "ok".also { modems.removeAt(id - 1) } else "error"
                    4 -> "ok".also { modems.clear() }
                    else -> "error"
                }
                else -> "error"
            })
            "/Device" -> reply(exchange, when (cmd) {
                "1" -> Gson().toJson(mapOf("known_name" to name, "lamp_type" to "$ctrlType", "modem" to modems))
                "2" -> setting(query)
                "10" -> "ch${query["ch"]}:$remoteKey"
                "5" -> "Restore_OK".also { modems.clear(); name = "Device $serial"; password = "123456789" }
                "6" -> "Restart_OK"
                "7" -> Gson().toJson(mapOf("ApState" to apMode, "capative" to 0))
                "9" -> query["c"]?.let { c -> outputs[c] = outputs[c].orEmpty() + (query - "CMD" - "c"); "ok" } ?: "error"
                "30" -> "ok".also { outputs.remove(query["c"]) }
                else -> "error"
            })
            "/updateapp" -> reply(exchange, upload(exchange.requestBody.readBytes()))
            "/Operator" -> reply(exchange, operator(query))
            "/Remote" -> reply(exchange, remote(query))
            "/Control" -> reply(exchange, if (cmd == "1") Gson().toJson(mapOf("section" to "State", "data" to channels.mapIndexed { i, on -> mapOf("channel" to i, "power_state" to on) })) else "error")
            "/Learn" -> reply(exchange, if (cmd == "1") Gson().toJson(mapOf("code" to "$remoteKey")) else "error")
            "/Temperature" -> reply(exchange, temperature(query))
            else -> reply(exchange, "error")
        }
    }

    /** Device?CMD=2: AP mode and autoload are open, the other settings need the device password. */
    private fun setting(query: Map<String, String>): String = when (query["action"]) {
        "AP" -> "ok".also { apMode = query["mode"]?.toIntOrNull() ?: apMode }
        "autoload" -> "ok".also { autoload = query["mode"] == "1" }
        else -> when {
            query["pass"] != password -> "Wrong_pass"
            query["action"] == "base" -> query["type"]?.toIntOrNull()?.let { ctrlType = it - 11; "ok" } ?: "error"
            query["action"] == "password" -> query["new_pass"]?.let { password = it; "ok" } ?: "error"
            else -> "error"
        }
    }

    /** A sensor's rules ("operators"), each the query of the Operator?CMD=2 that added it, with its id. */
    val operators = CopyOnWriteArrayList<Map<String, Any>>()
    private var nextOperatorId = 0

    /** Operator?CMD=1 lists the rules, CMD=2 adds one, CMD=8&id deletes one; each answers the list. */
    private fun operator(query: Map<String, String>): String {
        when (query["CMD"]) {
            "2" -> operators += mapOf<String, Any>("id" to nextOperatorId++, "owner" to (query["owner"] ?: ""), "destination" to (query["destination"] ?: "")) +
                listOf("type", "channel", "on", "off").associateWith { (query[it]?.toIntOrNull() ?: 0) }
            "8" -> operators.removeAll { it["id"] == query["id"]?.toIntOrNull() }
            "1" -> {}
            else -> return "error"
        }
        return Gson().toJson(operators)
    }

    /** Temperature?CMD=1 reads the two steps, CMD=2 replaces them (off_degree, on_degree, on_speed); each answers them as Temperature rows. */
    private fun temperature(query: Map<String, String>): String {
        when (query["CMD"]) {
            "2" -> { offDegree = query["off_degree"]?.toIntOrNull() ?: 0; onDegree = query["on_degree"]?.toIntOrNull() ?: 0; onSpeed = query["on_speed"]?.toIntOrNull() ?: 0 }
            "1" -> {}
            else -> return "error"
        }
        return Gson().toJson(listOf(
            mapOf("id" to 0, "power" to 0, "pump" to 0, "speed" to 0, "degree" to offDegree),
            mapOf("id" to 1, "power" to 1, "pump" to 0, "speed" to onSpeed, "degree" to onDegree),
        ))
    }

    /** A remote device's users, each with its buttons (code and tasks), as Remote?CMD=2 gave them. */
    val remoteUsers = CopyOnWriteArrayList<Map<String, Any>>()

    /** Remote?CMD=1 lists the users, CMD=2 adds one from userName, buttonCount and btnN_...; each answers the list. */
    private fun remote(query: Map<String, String>): String {
        when (query["CMD"]) {
            "2" -> remoteUsers += mapOf("userName" to (query["userName"] ?: ""), "buttons" to (0 until (query["buttonCount"]?.toIntOrNull() ?: 0)).map { b ->
                mapOf("code" to (query["btn${b}_code"] ?: ""), "tasks" to (0 until (query["btn${b}_taskCount"]?.toIntOrNull() ?: 0)).map { t ->
                    listOf("channel", "action").associateWith { (query["btn${b}_task${t}_$it"]?.toIntOrNull() ?: 0) }
                })
            })
            "1" -> {}
            else -> return "error"
        }
        return Gson().toJson(remoteUsers)
    }

    /**
     * /updateapp takes the firmware as the request body (raw or multipart); it must hold the marks the
     * app checks in a firmware file. The first "#version#" in it becomes the device's version.
     */
    private fun upload(body: ByteArray): String {
        val text = String(body, Charsets.ISO_8859_1)
        if (!text.contains("WWW.DEVICE-VENDOR.EXAMPLE") || !text.contains("<head>")) return "Update Failed"
        firmware = body
        Regex("#(\\d+\\.?\\d*)#").find(text)?.let { version = it.groupValues[1].toDouble() }
        return "Update Success! Rebooting..."
    }

    private fun reply(exchange: HttpExchange, text: String) {
        val body = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/html")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
