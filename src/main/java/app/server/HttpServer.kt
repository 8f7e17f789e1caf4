package app.server

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * A small embedded HTTP/1.1 server on plain sockets, for the demo devices' loopback server. Each
 * connection carries one request; it is handed to the context with the longest path prefix and
 * stays open until the handler closes responseBody, which may happen later on another thread.
 */
class HttpServer private constructor(private val socket: ServerSocket) {
    /** Runs each connection's handler; with none set, each gets its own thread. */
    var executor: Executor? = null
    private val contexts = ConcurrentHashMap<String, HttpHandler>()

    val address: InetSocketAddress
        get() = socket.localSocketAddress as InetSocketAddress

    fun createContext(path: String, handler: HttpHandler) {
        contexts[path] = handler
    }

    fun start() {
        thread(isDaemon = true, name = "HttpServer") {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (e: Exception) {
                    break
                }
                (executor ?: Executor { thread(isDaemon = true) { it.run() } }).execute { serve(client) }
            }
        }
    }

    /** Stops accepting connections and frees the port; exchanges already open can still answer. */
    fun stop(delay: Int) {
        socket.close()
    }

    private fun serve(client: Socket) {
        try {
            val exchange = BrightnessActionsHost(client)
            val path = exchange.requestURI.path ?: "/"
            val context = contexts.keys.filter { path.startsWith(it) }.maxByOrNull { it.length }
            if (context == null) {
                exchange.sendResponseHeaders(404, 0)
                exchange.responseBody.close()
            } else {
                contexts[context]!!.handle(exchange)
            }
        } catch (e: Exception) {
            client.close()
        }
    }

    companion object {
        /** Binds address at once, as the port must be free before the contexts are set up. */
        fun create(address: InetSocketAddress, backlog: Int): HttpServer =
            HttpServer(ServerSocket().apply {
                reuseAddress = true
                bind(address, backlog)
            })
    }
}

fun interface HttpHandler {
    fun handle(exchange: BrightnessActionsHost)
}

/**
 * One request and its response (the exchange): the request line, headers and body are read when
 * it is made; the response is the status line and headers from sendResponseHeaders, then
 * responseBody, whose close sends it and ends the connection.
 */
class BrightnessActionsHost(private val socket: Socket) {
    private val input = BufferedInputStream(socket.getInputStream())
    private val method: String
    /** The target as the request line gives it, e.g. /Control?CMD=1. */
    val requestURI: URI
    private val body: ByteArray
    /**
     * Buffers the whole response; close sends it from a background thread, as handlers may close
     * it on the main thread.
     */
    val responseBody: OutputStream = object : ByteArrayOutputStream() {
        override fun close() {
            val response = toByteArray()
            thread(isDaemon = true) {
                try {
                    socket.getOutputStream().use { it.write(response) }
                } catch (e: Exception) {
                    runCatching { socket.close() }
                }
            }
        }
    }

    init {
        val requestLine = readLine().split(" ")
        method = requestLine[0]
        requestURI = URI(requestLine[1])
        var length = 0
        while (true) {
            val header = readLine()
            if (header.isEmpty()) break
            if (header.substringBefore(':').trim().equals("Content-Length", true)) {
                length = header.substringAfter(':').trim().toInt()
            }
        }
        body = ByteArray(length).also { DataInputStream(input).readFully(it) }
    }

    private fun readLine(): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1 || b == '\n'.code) break
            if (b != '\r'.code) line.write(b)
        }
        return line.toString("ISO-8859-1")
    }

    fun method(): String = method

    fun requestBody(): InputStream = ByteArrayInputStream(body)

    fun sendResponseHeaders(code: Int, length: Long) {
        val reason = if (code == 200) "OK" else "Not Found"
        responseBody.write(
            ("HTTP/1.1 $code $reason\r\nContent-Type: text/plain; charset=utf-8\r\n" +
                "Content-Length: $length\r\nConnection: close\r\n\r\n").toByteArray()
        )
    }

    fun respond(text: String) {
        val bytes = text.toByteArray()
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    fun respondJson(json: JSONObject) = respond(json.toString())

    override fun toString(): String = "$method $requestURI"
}
