/*
 * Stand-in for the vendor's REST API (a server that commands other machines: not rebuilt). It answers
 * the calls of app/remote/AppService.kt (/app/api/v5/...) and app/remote/DeviceService.kt
 * (/api/v1/{username}/...) from its own state on 127.0.0.1, for tests and the start command.
 */
package server

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class VendorApiServer(port: Int = 0) {

    /** An app release; links maps a store (googlePlay, cafeBazaar, myket, direct) to its download link. */
    class Release(
        val versionCode: Long,
        val versionName: String,
        val message: String,
        val force: Boolean,
        val links: Map<String, String>,
    )

    /** A device firmware; changes is sent with a leading "#version#", where the app reads the version. */
    class Firmware(val model: String, val version: Double, val changes: String, val content: ByteArray)

    class Account(val password: String) {
        val devices: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    val releases = CopyOnWriteArrayList<Release>()
    val firmwares = CopyOnWriteArrayList<Firmware>()
    /** RequestFirmware.php calls: serialNumber to version. */
    val firmwareRequests = CopyOnWriteArrayList<Pair<String, String>>()
    val hellos = CopyOnWriteArrayList<String>()
    val accounts = ConcurrentHashMap<String, Account>()
    /** The devices' MQTT credentials (Networks?CMD=13 of a device): ID to pass. */
    val devices = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    /** What the app's server host setting takes: "127.0.0.1:port". */
    val host: String get() = "127.0.0.1:$port"
    val baseUrl: String get() = "http://$host"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (t: Throwable) {
                reply(exchange, 500, error(500, t.toString()))
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val query = params(exchange.requestURI.rawQuery)
        val form = params(String(body, Charsets.UTF_8))
        val api = Regex("/api/v1/([^/]+)/(\\w+)").matchEntire(path)
        when {
            path == "/app/api/v5/CheckAppUpdate.php" -> reply(exchange, 200, checkAppUpdate(form["appVersionCode"]?.toLongOrNull() ?: 0))
            path == "/app/api/v5/CheckDeviceUpgrade.php" -> reply(exchange, 200, checkDeviceUpgrade(query["model"], query["version"]?.toDoubleOrNull() ?: 0.0))
            path == "/app/api/v5/RequestFirmware.php" -> {
                firmwareRequests.add("${query["serialNumber"]}" to "${query["version"]}")
                reply(exchange, 200, "{}")
            }
            path == "/app/api/v5/Hello.php" -> {
                hellos.add(String(body, Charsets.UTF_8))
                reply(exchange, 200, "{}")
            }
            path.startsWith("/firmware/") -> {
                val firmware = firmwares.firstOrNull { firmwarePath(it) == path }
                if (firmware == null) reply(exchange, 404, error(404, "no such firmware"))
                else reply(exchange, 200, firmware.content)
            }
            api != null -> deviceApi(exchange, api.groupValues[1], api.groupValues[2], form)
            else -> reply(exchange, 404, error(404, "not found"))
        }
    }

    /** The newest release per store; force when a release newer than the caller's is forced. */
    private fun checkAppUpdate(appVersionCode: Long): String {
        val answer = mutableMapOf<String, Any>("force" to releases.any { it.versionCode > appVersionCode && it.force })
        for (store in listOf("googlePlay", "cafeBazaar", "myket", "direct")) {
            val release = releases.filter { !it.links[store].isNullOrEmpty() }.maxByOrNull { it.versionCode }
            answer[store] = mapOf(
                "versionCode" to (release?.versionCode ?: 0),
                "versionName" to (release?.versionName ?: ""),
                "message" to (release?.message ?: ""),
                "link" to (release?.links?.get(store) ?: ""),
                "icon" to "$baseUrl/app/icons/$store.png",
            )
        }
        return Gson().toJson(answer)
    }

    /** The newest firmware of the model; an empty link when the model has none (the app then requests one). */
    private fun checkDeviceUpgrade(model: String?, version: Double): String {
        val firmware = firmwares.filter { it.model == model }.maxByOrNull { it.version }
        if (firmware == null) {
            return Gson().toJson(mapOf("version" to version, "link" to "", "changes" to ""))
        }
        return Gson().toJson(mapOf(
            "version" to firmware.version,
            "link" to baseUrl + firmwarePath(firmware),
            "changes" to "#${firmware.version}#${firmware.changes}",
        ))
    }

    private fun firmwarePath(firmware: Firmware) = "/firmware/${firmware.model}/${firmware.version}.dll"

    private fun deviceApi(exchange: HttpExchange, username: String, call: String, form: Map<String, String>) {
        val password = form["password"]
        if (call == "token") {
            if (password == null || devices[username] != password) return reply(exchange, 401, error(401, "wrong device credentials"))
            return reply(exchange, 200, Gson().toJson(mapOf("data" to tokens.getOrPut(username) { UUID.randomUUID().toString() })))
        }
        val account = accounts[username]
        if (account == null || account.password != password) return reply(exchange, 401, error(401, "wrong username or password"))
        when (call) {
            "devices" -> reply(exchange, 200, Gson().toJson(mapOf("data" to account.devices.map { mapOf("username" to it) })))
            "ownAll", "releaseAll" -> {
                val results = JsonParser.parseString(form["data"] ?: "[]").asJsonArray.map { item ->
                    val id = item.asJsonObject.get("username")?.asString ?: ""
                    val pass = item.asJsonObject.get("password")?.asString
                    val owner = accounts.entries.firstOrNull { id in it.value.devices }?.key
                    when {
                        devices[id] == null || devices[id] != pass -> error(403, "wrong device credentials")
                        call == "ownAll" && owner != null && owner != username -> error(409, "device is owned by another account")
                        call == "releaseAll" && owner != username -> error(404, "device is not owned by this account")
                        else -> {
                            if (call == "ownAll") account.devices.add(id) else account.devices.remove(id)
                            Gson().toJson(mapOf("data" to id))
                        }
                    }
                }
                reply(exchange, 200, results.joinToString(",", "[", "]"))
            }
            else -> reply(exchange, 404, error(404, "not found"))
        }
    }

    private fun error(code: Int, message: String) = Gson().toJson(mapOf("error" to code, "error_message" to message))

    private fun reply(exchange: HttpExchange, status: Int, body: String) = reply(exchange, status, body.toByteArray())

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        /** Pairs of a query or a form body, percent-decoded. */
        fun params(text: String?): Map<String, String> =
            text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val key = it.substringBefore("=")
                val value = it.substringAfter("=", "")
                decode(key) to decode(value)
            }

        private fun decode(text: String) = try {
            URLDecoder.decode(text, "UTF-8")
        } catch (e: IllegalArgumentException) {
            text
        }
    }
}
