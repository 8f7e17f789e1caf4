/*
 * Checks RequestBuilder against a local HttpServer that records the raw query of each request to
 * /Device and answers "ok". Each test builds one GET and waits on the main looper for onSuccess or
 * onError. The last test aims at a port with no listener.
 */
package app.net

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.MainScreen
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RequestBuilderTest {
    private lateinit var server: HttpServer
    private val queries = CopyOnWriteArrayList<String?>()

    @Before
    fun startDevice() {
        // Port 0 lets the system pick a free port, which the tests read back from
        // server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/Device") { exchange ->
            queries.add(exchange.requestURI.rawQuery)
            val body = "ok".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            // use closes the body stream, and that closing ends the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopDevice() = server.stop(0)

    @Test
    fun getQueryDropsTheTrailingAmpersandAndTheAnswerReachesTheCaller() {
        var answer: String? = null
        RequestBuilder(RuntimeEnvironment.getApplication())
            .setUrl("http://127.0.0.1:${server.address.port}/Device?")
            .addParam("CMD", "1")
            .send(onSuccess = { answer = it })
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("ok", answer)
        // The URL already ends in "?", so a single "CMD=1" shows that the builder adds neither a
        // second "?" nor a trailing "&".
        assertEquals(listOf("CMD=1"), queries)
    }

    @Test
    fun aValueWithQuerySignsAndSpacesArrivesAsOneParameter() {
        var answer: String? = null
        RequestBuilder(RuntimeEnvironment.getApplication())
            .setUrl("http://127.0.0.1:${server.address.port}/Device?")
            .addParam("pass", "a&b c=d")
            .send(onSuccess = { answer = it })
        MainScreen.waitFor(10_000) { answer != null }
        // Form encoding turns "&" into %26, a space into + and "=" into %3D, so the server sees
        // one pass parameter.
        assertEquals(listOf("pass=a%26b+c%3Dd"), queries)
    }

    @Test
    fun aClosedPortReachesOnErrorAndNotOnSuccess() {
        // Binding port 0 and closing the socket at once yields a port that is most likely unbound,
        // so the connection is refused.
        val closed = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        var answer: String? = null
        var error: Throwable? = null
        RequestBuilder(RuntimeEnvironment.getApplication())
            .setUrl("http://127.0.0.1:$closed/Device?")
            .addParam("CMD", "1")
            .send(onSuccess = { answer = it }, onError = { error = it })
        val deadline = System.currentTimeMillis() + 10_000
        while (error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The refusal arrives wrapped, as the cause of the Throwable passed to onError.
        assertEquals(java.net.ConnectException::class.java, error?.cause?.javaClass)
        assertEquals(null, answer)
    }
}
