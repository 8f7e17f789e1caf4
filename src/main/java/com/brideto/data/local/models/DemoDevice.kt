/*
 * Simulates a networked device for demo mode by keeping channel bytes, night-light settings,
 * timers, temperatures, learned channels and remote users, and answering requests from that state.
 * The companion starts the shared servers and owns the event channels, and every instance observes
 * two of them. UDP messages go to PacketHandler, while each HTTP exchange is answered only by the
 * instance whose ssid equals activeSsid. An exchange is routed by its URL path to a handler that
 * parses the query, updates the state and returns a body together with a send delay. The public
 * byte-command methods each read a six-byte command and return the resulting state as digits, text
 * or JSON.
 */
package com.brideto.data.local.models

import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.Observer
import app.device.tehumsensor.SensorMeasure
import app.net.DeviceConnector
import app.remote.Section
import app.server.BrightnessActionsHost
import app.server.HttpServer
import app.timer.list.TimerType
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.brideto.data.remote.Response
import com.brideto.ui.device.patrom.nightlight.NightLightState
import com.brideto.ui.device.tehumsensor.statistics.LanbezoStatistic
import com.brideto.ui.setting.remote.RemoteUser
import com.brideto.ui.temperature.Temperature
import com.brideto.ui.timer.Timer
import org.json.JSONObject
import ui.chart.LanbezoStatisticsFragment
import util.EventChannel
import app.ui.postDelayed
import app.ui.runAfter
import app.ui.runDelayed
import app.ui.runInBackground
import app.ui.runOnMainThread
import app.ui.toIntOrZero
import helpers.writeEnum
import java.io.InputStream
import java.net.DatagramSocket
import java.net.URLDecoder
import java.util.Calendar
import java.util.Scanner
import java.util.TimeZone
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * DemoDevice: a Parcelable representation of a simulated device.
 *
 * Answers the app's HTTP requests and commands from a locally kept state.
 */
class DemoDevice(ssid: String = "", type: DeviceType = DeviceType.VARIOUS, stateLength: Int = 0) : Parcelable {
    /**
     * Compared with activeSsid to decide whether this instance answers an HTTP exchange. Outside
     * the class it is read-only; the Parcel constructor sets it from the parcel.
     */
    var ssid: String = ssid
        private set
    var type: DeviceType = type
        private set
    /**
     * Length of the state array, one byte per channel; it is written to the parcel along with the
     * array.
     */
    private var stateLength: Int = stateLength
    /**
     * Reported as "assistant" by /Device CMD 7 for every type except REMOTE.
     */
    private var assistantMode: Int = 0
    /**
     * Set by applyCommand type 1 with ctrl2 4, which takes the value from the fourth command byte;
     * it is parcelled but no reply returns it.
     */
    private var level = 50
    /**
     * Changed field by field by applyCommand type 2 and returned as JSON by applyCommand type 3
     * with ctrl2 6.
     */
    private var nightLightState: NightLightState = NightLightState.defaultState
    /**
     * Timers managed by /Clock. New timers take the current list size as their id, so after a
     * removal a new timer can share an id with an existing one. Removal by id then takes the first
     * match.
     */
    private var timers: MutableList<Timer> = ArrayList()
    /**
     * Two default entries whose last constructor values are 20 and 30. /Temperature CMD 2 replaces
     * the whole list.
     */
    private var temperatures: List<Temperature> = mutableListOf(
        Temperature(0, 0, 0, 0, 20),
        Temperature(1, 1, 0, 0, 30)
    )

    /**
     * Channels added by /Learn CMD 1, renamed by /Learn CMD 2 and removed by id through /Device
     * CMD 30.
     */
    private var channels: MutableList<Channel> = ArrayList()
    /**
     * Users built by /Remote CMD 2; every /Remote reply returns the whole list.
     */
    private var remoteUsers: MutableList<RemoteUser> = ArrayList()
    /**
     * Fixed sensor reading under index 0, returned unchanged by lanbezoStateResponse.
     */
    private var lanbezoState = Response.Data(0, temperature = 23.5f, humidity = 34f, light = 87f)
    /**
     * Stamped into every Response.Data built from state and into the describeStatus text. Apart
     * from reading a parcel, it keeps its starting value.
     */
    private var timestamp = 500L

    /**
     * Reported as "water_pump_sync" by /Device CMD 7 for every type except REMOTE, together with
     * traditionalKeyMode.
     */
    private var waterPumpSync = 1
    private var traditionalKeyMode = 1

    /**
     * Twenty-four rows of "value,time", each split into a two-item list. Row i holds hour i, and
     * readRecordValue uses only item 0. Humidity and light below follow the same layout.
     */
    private val temperatureRecords: List<List<String>> = "18.5,2023-10-01 00:00:00\n17.8,2023-10-01 01:00:00\n17.2,2023-10-01 02:00:00\n16.7,2023-10-01 03:00:00\n16.3,2023-10-01 04:00:00\n16.0,2023-10-01 05:00:00\n16.2,2023-10-01 06:00:00\n17.5,2023-10-01 07:00:00\n19.8,2023-10-01 08:00:00\n22.3,2023-10-01 09:00:00\n24.7,2023-10-01 10:00:00\n26.5,2023-10-01 11:00:00\n27.8,2023-10-01 12:00:00\n28.5,2023-10-01 13:00:00\n28.2,2023-10-01 14:00:00\n27.3,2023-10-01 15:00:00\n25.8,2023-10-01 16:00:00\n23.5,2023-10-01 17:00:00\n21.2,2023-10-01 18:00:00\n19.7,2023-10-01 19:00:00\n18.8,2023-10-01 20:00:00\n18.3,2023-10-01 21:00:00\n18.0,2023-10-01 22:00:00\n17.9,2023-10-01 23:00:00"
        .split("\n").map { it.split(",") }
    /**
     * Hourly humidity rows; /Statistic reads them by row index when humidity is the chosen
     * measure.
     */
    private val humidityRecords: List<List<String>> = "65,2023-10-01 00:00:00\n67,2023-10-01 01:00:00\n69,2023-10-01 02:00:00\n72,2023-10-01 03:00:00\n75,2023-10-01 04:00:00\n78,2023-10-01 05:00:00\n75,2023-10-01 06:00:00\n68,2023-10-01 07:00:00\n60,2023-10-01 08:00:00\n52,2023-10-01 09:00:00\n45,2023-10-01 10:00:00\n40,2023-10-01 11:00:00\n37,2023-10-01 12:00:00\n35,2023-10-01 13:00:00\n36,2023-10-01 14:00:00\n40,2023-10-01 15:00:00\n45,2023-10-01 16:00:00\n52,2023-10-01 17:00:00\n58,2023-10-01 18:00:00\n63,2023-10-01 19:00:00\n67,2023-10-01 20:00:00\n70,2023-10-01 21:00:00\n72,2023-10-01 22:00:00\n73,2023-10-01 23:00:00"
        .split("\n").map { it.split(",") }
    /**
     * Hourly light rows; /Statistic uses these when neither temperature nor humidity is requested.
     */
    private val lightRecords: List<List<String>> = "1,2023-10-01 00:00:00\n1,2023-10-01 01:00:00\n0,2023-10-01 02:00:00\n0,2023-10-01 03:00:00\n0,2023-10-01 04:00:00\n2,2023-10-01 05:00:00\n15,2023-10-01 06:00:00\n40,2023-10-01 07:00:00\n70,2023-10-01 08:00:00\n85,2023-10-01 09:00:00\n90,2023-10-01 10:00:00\n95,2023-10-01 11:00:00\n95,2023-10-01 12:00:00\n92,2023-10-01 13:00:00\n90,2023-10-01 14:00:00\n75,2023-10-01 15:00:00\n55,2023-10-01 16:00:00\n30,2023-10-01 17:00:00\n10,2023-10-01 18:00:00\n3,2023-10-01 19:00:00\n1,2023-10-01 20:00:00\n1,2023-10-01 21:00:00\n1,2023-10-01 22:00:00\n1,2023-10-01 23:00:00"
        .split("\n").map { it.split(",") }

    /**
     * Registered on statusEvents for every instance by the init block, so a message reaches each
     * live DemoDevice, copies made from a parcel included.
     */
    private val messageObserver: Observer<String> = Observer { message ->
        runDelayed(400) {
            // Every registered instance gets each UDP message; PacketHandler answers it only for
            // the instance whose ssid it names, and posts the reply to alertEvents 400 ms later.
            PacketHandler(message, this)()
        }
    }

    /**
     * Registered on exchangeEvents; every instance sees every exchange, and the ssid check below
     * lets only one of them reply.
     */
    private val exchangeObserver: Observer<BrightnessActionsHost> = Observer { exchange ->
        try {
            // An instance with an empty ssid never answers, even when activeSsid is also empty.
            if (activeSsid != ssid || ssid == "") {
                return@Observer
            }
            // Debug text only; it is not logged
            "httpObserver() > $exchange > $ssid & $activeSsid"
            // Unknown paths get an empty 200 reply. A handler that throws skips the send below
            // entirely, and the catch at the end only prints the error.
            val response = when (exchange.requestURI.path) {
                "/Clock" -> handleClockRequest(exchange)
                "/Control" -> handleControlRequest(exchange)
                "/Device" -> handleDeviceRequest(exchange)
                "/Learn" -> handleLearnRequest(exchange)
                "/Operator" -> handleOperatorRequest(exchange)
                "/Remote" -> handleRemoteRequest(exchange)
                "/Statistic" -> handleStatisticRequest(exchange)
                "/Temperature" -> handleTemperatureRequest(exchange)
                else -> "" to 200L
            }
            // The second value of the response is the delay before it is sent
            runAfter(response.second) {
                // The body is encoded and the response sent only after the handler's delay has
                // elapsed. For example, /Learn CMD 2 answers "ok" after 1000 ms.
                val body = response.first.toByteArray()
                // The header carries the exact body length, so the client reads a fixed-size body;
                // an empty body sends length 0.
                exchange.sendResponseHeaders(200, body.size.toLong())
                // use closes the response stream after writing, which ends the exchange.
                exchange.responseBody.use { it.write(body) }
            }
        } catch (e: Throwable) {
            // Covers parse errors in the handlers, such as a query pair without '=' or a missing
            // required key. In that case no response is sent.
            e.printStackTrace()
        }
    }

    /**
     * One byte per channel, zero-filled at first. It is null only if the parcel held a null array,
     * and every command method dereferences it with !! inside its try.
     */
    private var state: ByteArray? = ByteArray(stateLength)

    /**
     * Registration runs on the main thread because observeForever requires it; the Parcel
     * constructor runs this block too.
     */
    init {
        runOnMainThread {
            CREATOR.statusEvents.observeForever(messageObserver)
            CREATOR.exchangeEvents.observeForever(exchangeObserver)
        }
    }

    /**
     * Holds the state shared by all instances: the active ssid, the socket, server and broadcast
     * flag, and the event channels that connect the servers to the instances.
     */
    companion object CREATOR : Parcelable.Creator<DemoDevice> {
        /**
         * The one ssid whose instance answers HTTP exchanges; null means none answers.
         */
        var activeSsid: String? = null
        var udpSocket: DatagramSocket? = null
        var broadcastEnabled = false
        var httpServer: HttpServer? = null

        /** Stops this load's servers (see initialize). */
        private val release = Runnable {
            broadcastEnabled = true
            udpSocket?.close()
            httpServer?.stop(0)
        }

        init {
            // The first access to the companion switches DeviceConnector to demo mode and starts
            // the servers.
            DeviceConnector.setDemoMode(true)
            initialize()
        }

        /**
         * Starts the demo servers: the observer that broadcasts the UDP replies, the UDP listener
         * and the HTTP server. ServerRestarter calls it again once both loops have ended.
         */
        fun initialize() {
            // A host may load the app's classes more than once in one process (a test runner's
            // sandboxes), each load with its own servers: the newest load stops the servers of the
            // one before it, which hold the fixed ports.
            (System.getProperties().put("demo.servers", release) as? Runnable)?.takeIf { it !== release }?.run()
            // The flags and references are cleared before the setup, listener and starter are
            // scheduled.
            resetState()
            // Observer setup is posted to the main thread; the listener and server starter then
            // run in the background.
            runOnMainThread(ObserverSetup)
            runInBackground(DiscoveryListener)
            runInBackground(ServerStarter)
        }

        /** Starts the servers again when another load of the app's classes has taken the ports. */
        fun ensureServing() {
            // The property holds the release of whichever load called initialize last. If another
            // load has replaced it, this load starts over, which stops that load's servers in
            // turn.
            if (System.getProperties()["demo.servers"] !== release) initialize()
        }

        /**
         * Receives the UDP replies that PacketHandler posts.
         */
        var alertEvents = EventChannel<String>()
            private set
        /**
         * Carries incoming UDP messages; every instance's messageObserver gets each one.
         */
        var statusEvents = EventChannel<String>()
            private set
        /**
         * Externally read-only; 8070 unless code inside the companion changes it.
         */
        var port = 8070
            private set
        private var logEvents = EventChannel<String>()
        /**
         * Carries each HTTP exchange to every instance's exchangeObserver.
         */
        var exchangeEvents = EventChannel<BrightnessActionsHost>()
            private set

        override fun createFromParcel(parcel: Parcel): DemoDevice {
            // Delegates to the Parcel constructor, which reads the fields in the order
            // writeToParcel wrote them.
            return DemoDevice(parcel)
        }

        override fun newArray(size: Int): Array<DemoDevice?> {
            return arrayOfNulls(size)
        }

        fun enableBroadcastDelayed() {
            // The flag turns true 1000 ms after the call, not at once.
            runDelayed(1000) { broadcastEnabled = true }
        }

        private fun resetState() {
            // The flag is cleared at once, while the socket and server references are cleared on
            // background threads.
            broadcastEnabled = false
            runInBackground { udpSocket = null }
            runInBackground { httpServer = null }
        }

        fun InputStream.readAll(): String {
            // The "\A" delimiter matches only the start of input, so the first token is the whole
            // stream. An empty stream has no token and yields "".
            val s = Scanner(this).useDelimiter("\\A")
            return if (s.hasNext()) s.next() else ""
        }
    }

    /**
     * Applies a channel or night-light command and returns the resulting state
     *
     * @param ba Raw command bytes
     */
    fun applyCommand(ba: ByteArray): String {
        // Bytes 0 to 5 must exist; a shorter array throws, and the catch returns "". Byte 1 picks
        // the target: 1 is a channel, 2 is the night light and 3 is a query.
        try {
            val ctrl1 = ba[0]
            val type = ba[1].toInt()
            val ctrl2 = ba[2].toInt()
            val channel = ba[3].toInt()
            val d1 = ba[4].toInt()
            val d2 = ba[5].toInt()
            when (type) {
                1 -> {
                    when (ctrl2) {
                        // ctrl2 1 writes 0 and ctrl2 2 writes 1. For example, the bytes
                        // [x,1,2,3,…] set state[3] to 1.
                        1, 2 -> {
                            state!![channel] = (if (ctrl2 == 1) 0 else 1).toByte()
                        }
                        // Here byte 3 is a value for level rather than a channel index.
                        4 -> {
                            level = channel
                        }
                        // Toggle: any value other than 1 becomes 1, and 1 becomes 0.
                        3 -> {
                            state!![channel] = (if (state!![channel] != 1.toByte()) 1 else 0).toByte()
                        }
                    }
                    // State is returned as joined digits; for example [1,0,1] gives "101".
                    return state!!.joinToString(separator = "")
                }
                2 -> {
                    when (ctrl2) {
                        // Power is stored as text: ctrl2 1 gives "0" and ctrl2 2 gives "1".
                        1, 2 -> {
                            nightLightState.power = (if (ctrl2 == 1) 0 else 1).toString()
                        }
                        6 -> {
                            nightLightState.brightness = channel.toString()
                        }
                        7 -> {
                            nightLightState.mode = channel.toString()
                        }
                        5 -> {
                            // Speed is stored one below byte 3; for example, byte 3 = 4 gives "3".
                            nightLightState.speed = (channel - 1).toString()
                        }
                        4 -> {
                            // The colour bytes are read back as unsigned, so a signed byte of -56
                            // (0xC8) becomes "200".
                            nightLightState.red = channel.toByte().toUByte().toString()
                            nightLightState.green = d1.toByte().toUByte().toString()
                            nightLightState.blue = d2.toByte().toUByte().toString()
                        }
                        3 -> {
                            // A power value that is null or not "1" becomes "1"; text that is not
                            // a number throws, and the method returns "".
                            nightLightState.power = (if (nightLightState.power?.toInt() == 1) 0 else 1).toString()
                        }
                    }
                    // Night-light commands return an empty string, and the new settings are read
                    // back with type 3 and ctrl2 6.
                    return ""
                }
                3 -> {
                    when (ctrl2) {
                        1 -> {
                            // Get state
                            return state!!.joinToString(separator = "")
                        }
                        6 -> {
                            // Get night-light state
                            return Gson().toJson(nightLightState)
                        }
                    }
                    // Any other query code, and any unknown type below, also returns the state
                    // digits.
                    return state!!.joinToString(separator = "")
                }
            }
            return state!!.joinToString(separator = "")
        } catch (t: Throwable) {
            t.printStackTrace()
            return ""
        }
    }

    /**
     * Switches or toggles a channel and returns the state as digits
     *
     * @param ba Raw command bytes
     */
    fun toggleChannel(ba: ByteArray): String {
        // Only byte 1 = 1 changes state, with byte 2 choosing off (1), on (2) or toggle (3) for
        // the channel in byte 3. Every other command just returns the digits.
        try {
            val ctrl1 = ba[0]
            val ctrl2 = ba[1].toInt()
            val ctrl3 = ba[2].toInt()
            val channel = ba[3].toInt()
            val d1 = ba[4]
            val d2 = ba[5]
            when (ctrl2) {
                1 -> {
                    when (ctrl3) {
                        1, 2 -> {
                            // An index outside the state array throws, and the catch returns "".
                            state!![channel] = (if (ctrl3 == 1) 0 else 1).toByte()
                            if (channel == 0) {
                                if (state!![channel] == 2.toByte()) {
                                    state!![1] = 0
                                }
                            }
                        }
                        3 -> {
                            when (channel) {
                                2 -> {
                                    state!![channel] = (if (state!![channel] != 1.toByte()) 1 else 0).toByte()
                                }
                                else -> {
                                    state!![channel] = (if (state!![channel] != 1.toByte()) 1 else 0).toByte()
                                }
                            }
                        }
                    }
                }
            }
            return state!!.joinToString(separator = "")
        } catch (t: Throwable) {
            t.printStackTrace()
            return ""
        }
    }

    /**
     * Executes commands in order to update the demo device's state
     *
     * @param ba Raw command bytes
     */
    fun updateChannelState(ba: ByteArray): String {
        try {
            val ctrl1 = ba[0]
            val ctrl2 = ba[1].toInt()
            val ctrl3 = ba[2].toInt()
            val channel = ba[3].toInt()
            val d1 = ba[4]
            val d2 = ba[5]
            when (ctrl2) {
                1 -> {
                    when (ctrl3) {
                        1, 2 -> {
                            when (channel) {
                                2 -> {
                                    // For channel 2, ctrl3 1 steps the level down and ctrl3 2
                                    // steps it up.
                                    state!![channel] = (if (ctrl3 == 1) state!![2] - 1 else state!![2] + 1).toByte()
                                }
                                else -> {
                                    state!![channel] = (if (ctrl3 == 1) 0 else 1).toByte()
                                }
                            }
                            if (channel == 0) {
                                if (state!![channel] == 2.toByte()) {
                                    state!![1] = 0
                                }
                            }
                        }
                        3 -> {
                            when (channel) {
                                2 -> {
                                    state!![channel] = (if (state!![channel] != 1.toByte()) 1 else 0).toByte()
                                }
                                else -> {
                                    state!![channel] = (if (state!![channel] != 1.toByte()) 1 else 0).toByte()
                                }
                            }
                        }
                    }
                }
            }
            // The clamp runs on every call, so the state needs at least three bytes or the method
            // returns "". For example, level 7 plus 1 gives 8, which is clamped back to 7, and 0
            // is raised to 1.
            if (state!![2] < 1) {
                state!![2] = 1
            }
            if (state!![2] > 7) {
                state!![2] = 7
            }
            // Every entry carries its channel index, its byte value and the shared timestamp.
            return Gson().toJson(Response(Section.State, state!!.mapIndexed { index, b -> Response.Data(index, b.toInt(), timestamp) }))
        } catch (t: Throwable) {
            t.printStackTrace()
            return ""
        }
    }

    /**
     * Sets or toggles a channel, waits 300 milliseconds, schedules the channel to be reset after
     * another 100 milliseconds and returns the state
     *
     * @param ba Raw command bytes
     * @return Result of the toggle process
     */
    fun toggleAndReport(ba: ByteArray): String {
        // Byte 2 values 4 and 5 set the channel to 1, like a momentary press.
        try {
            val ctrl1 = ba[0]
            val ctrl2 = ba[1].toInt()
            val ctrl3 = ba[2].toInt()
            val channel = ba[3].toInt()
            val d1 = ba[4]
            val d2 = ba[5]
            when (ctrl2) {
                1 -> {
                    when (ctrl3) {
                        1, 2 -> state!![channel] = (if (ctrl3 == 1) 0 else 1).toByte()
                        3 -> {
                            state!![channel] = (if (state!![channel] == 1.toByte()) 0 else 1).toByte()
                        }
                        4, 5 -> {
                            state!![channel] = 1
                        }
                    }
                    // This blocks the calling thread for 300 ms and applies to every byte 1 = 1
                    // command, not only presses.
                    Thread.sleep(300)
                    // The reset is posted 100 ms later, so the JSON below still shows the value
                    // just set, and the channel reads 0 afterwards whatever the command did.
                    postDelayed(100) {
                        try {
                            // Any error during the delayed reset is ignored.
                            state!![channel] = 0
                        } catch (e: Throwable) {
                        }
                    }
                }
            }
            return Gson().toJson(Response(Section.State, state!!.mapIndexed { index, b -> Response.Data(index, b.toInt(), timestamp) }))
        } catch (t: Throwable) {
            t.printStackTrace()
            return ""
        }
    }

    /**
     * The same as toggleAndReport, but without waiting for the short pulse or delay
     *
     * @param ba Raw command bytes
     * @return Result of the toggle process
     */
    fun toggleAndReportSimple(ba: ByteArray): String {
        // This follows toggleAndReport for off, on and toggle, has no press codes, and neither
        // sleeps nor resets.
        try {
            val ctrl1 = ba[0]
            val ctrl2 = ba[1].toInt()
            val ctrl3 = ba[2].toInt()
            val channel = ba[3].toInt()
            val d1 = ba[4]
            val d2 = ba[5]
            when (ctrl2) {
                1 -> {
                    when (ctrl3) {
                        1, 2 -> state!![channel] = (if (ctrl3 == 1) 0 else 1).toByte()
                        3 -> {
                            state!![channel] = (if (state!![channel] == 1.toByte()) 0 else 1).toByte()
                        }
                    }
                }
            }
            return Gson().toJson(Response(Section.State, state!!.mapIndexed { index, b -> Response.Data(index, b.toInt(), timestamp) }))
        } catch (t: Throwable) {
            t.printStackTrace()
            return ""
        }
    }

    /**
     * Returns the lanbezo sensor state
     *
     * @param ba Raw command bytes
     */
    fun lanbezoStateResponse(ba: ByteArray): String {
        // Reading byte 5 throws on an array shorter than six bytes, so such input returns "".
        try {
            val ctrl1 = ba[0]
            val ctrl2 = ba[1]
            val channel = ba[2]
            val ctrl3 = ba[3]
            val d1 = ba[4]
            val d2 = ba[5]
            // The bytes are read only to require a six-byte command. The reply is always the
            // stored lanbezoState.
            return Gson().toJson(Response(Section.State, lanbezoState))
        } catch (t: Throwable) {
            t.printStackTrace()
            return ""
        }
    }

    /**
     * Sets or toggles a channel and returns the state; pulse commands reset the channel after 500 milliseconds
     *
     * @param ba Raw command bytes
     * @return Result of the toggle process
     */
    fun toggleAndReportPulse(ba: ByteArray): String {
        // Off, on and toggle change the state permanently. Codes 4 and 5 set the channel to 1 and
        // post a reset to 0 after 500 ms, so the reply shows 1.
        try {
            val ctrl1 = ba[0]
            val ctrl2 = ba[1].toInt()
            val ctrl3 = ba[2].toInt()
            val c = ba[3].toInt()
            val d1 = ba[4]
            val d2 = ba[5]
            when (ctrl2) {
                1 -> {
                    when (ctrl3) {
                        1, 2 -> state!![c] = (if (ctrl3 == 1) 0 else 1).toByte()
                        3 -> {
                            when (c) {
                                else -> {
                                    state!![c] = (if (state!![c] == 1.toByte()) 0 else 1).toByte()
                                }
                            }
                        }
                        4, 5 -> {
                            state!![c] = 1
                            postDelayed(500) {
                                try {
                                    state!![c] = 0
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    }
                }
            }
            return Gson().toJson(Response(Section.State, state!!.mapIndexed { index, b -> Response.Data(index, b.toInt(), timestamp) }))
        } catch (t: Throwable) {
            t.printStackTrace()
            return ""
        }
    }

    /**
     * Sets or toggles a channel and returns the first channel and the timestamp as text; pulse commands
     * reset the channel after 500 milliseconds
     *
     * @param ba Raw command bytes
     * @return Result of the toggle process
     */
    fun describeStatus(ba: ByteArray): String {
        // The state changes follow toggleAndReportPulse.
        try {
            val ctrl1 = ba[0]
            val ctrl2 = ba[1].toInt()
            val ctrl3 = ba[2].toInt()
            val c = ba[3].toInt()
            val d1 = ba[4]
            val d2 = ba[5]
            when (ctrl2) {
                1 -> {
                    when (ctrl3) {
                        1, 2 -> state!![c] = (if (ctrl3 == 1) 0 else 1).toByte()
                        3 -> {
                            when (c) {
                                else -> {
                                    state!![c] = (if (state!![c] == 1.toByte()) 0 else 1).toByte()
                                }
                            }
                        }
                        4, 5 -> {
                            state!![c] = 1
                            postDelayed(500) {
                                try {
                                    state!![c] = 0
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    }
                }
            }
            // Only channel 0 is reported, followed by the timestamp in brackets; for example,
            // state[0] = 1 with timestamp 500 gives "1[500]".
            return "${state!![0]}[$timestamp]"
        } catch (t: Throwable) {
            t.printStackTrace()
            return ""
        }
    }

    /**
     * Sets or toggles a channel and returns the state; pulse commands reset the channel after 500 milliseconds
     *
     * @param ba Raw command bytes
     * @return Result of the toggle process
     */
    fun toggleAndReportDelayed(ba: ByteArray): String {
        // The code is identical to toggleAndReportPulse: permanent off, on and toggle, and a 500
        // ms pulse for codes 4 and 5.
        try {
            val ctrl1 = ba[0]
            val ctrl2 = ba[1].toInt()
            val ctrl3 = ba[2].toInt()
            val c = ba[3].toInt()
            val d1 = ba[4]
            val d2 = ba[5]
            when (ctrl2) {
                1 -> {
                    when (ctrl3) {
                        1, 2 -> state!![c] = (if (ctrl3 == 1) 0 else 1).toByte()
                        3 -> {
                            when (c) {
                                else -> {
                                    state!![c] = (if (state!![c] == 1.toByte()) 0 else 1).toByte()
                                }
                            }
                        }
                        4, 5 -> {
                            state!![c] = 1
                            postDelayed(500) {
                                try {
                                    state!![c] = 0
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    }
                }
            }
            return Gson().toJson(Response(Section.State, state!!.mapIndexed { index, b -> Response.Data(index, b.toInt(), timestamp) }))
        } catch (t: Throwable) {
            t.printStackTrace()
            return ""
        }
    }

    /**
     * Builds 24 hourly values from the stored records and replies after 300 ms.
     */
    private fun handleStatisticRequest(exchange: BrightnessActionsHost): Pair<String, Long> {
        // The query becomes a map by splitting on & and then on =. A pair without '=' throws. For
        // a key given twice the last value wins, and text after a second '=' is dropped.
        val query = exchange.requestURI.toString().replace("/Statistic?", "").split("&").associate { q -> q.split("=").let { it[0] to it[1] } }.toMap()

        // Temperature wins over humidity, and humidity wins over light. If no flag is "true", the
        // values come from the light records.
        val measure = when {
            query["temperature"] == "true" -> SensorMeasure.TEMPERATURE
            query["humidity"] == "true" -> SensorMeasure.HUMIDITY
            else -> SensorMeasure.LIGHT // default
        }

        val todayStart = getTodayStartEpoch()

        // Epoch seconds, one per hour, starting 24 hours before today's midnight. With a midnight
        // of T, times[0] is T-86400 and times[23] is T-3600.
        val times = Array(24) { i -> todayStart - 86400 + i * 3600 } // start from 24 hours ago
        // Value i is record row i of the chosen measure, so the reply always carries the same 24
        // stored values, whatever the day.
        val values = times.mapIndexed { i, _ -> readRecordValue(measure, i) }
        // This one bundle fills every field whose flag is "true". With both temperature and
        // humidity flagged, both fields carry the temperature values.
        val bundle = LanbezoStatistic.Bundle(24, values.toTypedArray(), times)

        // Build statistics
        return LanbezoStatistic(
            date = LanbezoStatisticsFragment.Period.TODAY,
            temperature = if (query["temperature"] == "true") bundle else null,
            humidity = if (query["humidity"] == "true") bundle else null,
            light = if (query["light"] == "true") bundle else null
        ).let { GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(it) to 300L }
    }

    /**
     * The index must be between 0 and 23; text in item 0 that is not a number becomes 0f.
     */
    private fun readRecordValue(measure: SensorMeasure, index: Int): Float {
        return when (measure) {
            SensorMeasure.TEMPERATURE -> temperatureRecords[index][0].toFloatOrNull() ?: 0f
            SensorMeasure.HUMIDITY    -> humidityRecords[index][0].toFloatOrNull() ?: 0f
            SensorMeasure.LIGHT       -> lightRecords[index][0].toFloatOrNull() ?: 0f
        }
    }

    /**
     * Returns midnight of the current day in a fixed time zone, as epoch seconds. Only the time
     * fields are zeroed, so the date is the current date in that zone.
     */
    private fun getTodayStartEpoch(): Long {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"))
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis / 1000
    }

    /**
     * Handles all clock commands
     *
     * @param exchange Information about the current http exchange
     */
    private fun handleClockRequest(exchange: BrightnessActionsHost): Pair<String, Long> {
        // Every CMD value, known or not, ends in the same reply: the whole timer list as JSON,
        // keeping only fields marked with @Expose, after 200 ms.
        val queries = exchange.requestURI.toString().replace("/Clock?", "").split("&").associate { q -> q.split("=").let { it[0] to it[1] } }.toMap()
        // Debug text only; it is not logged
        "demoClock() > queries: $queries  -  timers size: ${timers.size}"
        val timerCount = timers.size
        val request = queries["CMD"]?.toIntOrZero()
        when (request) {
            // CMD 1 and 2 change nothing and only return the list.
            1, 2 -> {
            }
            6 -> {
                // Missing or non-numeric keys default to 0.
                val type = queries["t"]?.toIntOrNull() ?: 0
                val u = queries["u"]?.toLongOrNull() ?: 0L
                val channel = queries["c"]?.toIntOrNull() ?: 0
                val add = queries["f"]?.toIntOrNull() ?: 0
                val days = queries["r"]?.toIntOrNull() ?: 0
                val repeat = queries["s"]?.toIntOrNull() ?: 0
                val notify = queries["notification"]?.toIntOrNull() ?: 0
                // This adds one timer whose id is the list size before the add. Key r = 1 sets
                // repeat, key s = 1 sets save, key notification = 1 turns on notification, and the
                // time u is also used as the remaining value.
                timers.add(Timer(timerCount, TimerType.fromCode(type), 1, u, channel, add, repeat = days == 1, save = repeat == 1, notification = notify == 1, remained = u))
            }
            8 -> {
                val id = queries["id"]?.toIntOrNull() ?: 0
                val c = queries["c"]?.toIntOrNull() ?: 0
                when {
                    // id 255 together with c 255 clears every timer.
                    id == 0xFF && c == 0xFF -> timers.clear()
                    else -> {
                        // Only the first timer matching both id and channel is removed.
                        timers.find { it.id == id && it.channel == c }?.let { timer ->
                            timers.remove(timer)
                            when {
                                // Removing a cyclic timer also removes the next cyclic timer left
                                // on the same channel, so an on/off pair goes away together.
                                timer.type == TimerType.CYCLIC -> timers.firstOrNull { it.type == TimerType.CYCLIC && it.channel == c }?.let { timers.remove(it) }
                            }
                        }
                    }
                }
            }
            9 -> {
                val enable = queries["s"]?.toIntOrNull() ?: 0
                val type = queries["t"]?.toIntOrNull() ?: 0
                val onPoint = queries["u_on"]?.toLongOrNull() ?: 0L
                val offPoint = queries["u_off"]?.toLongOrNull() ?: 0L
                val channel = queries["c"]?.toIntOrNull() ?: 0
                // This adds an on timer (1) at u_on and an off timer (0) at u_off, with ids size
                // and size + 1. Key s = 1 sets save on both.
                timers.add(Timer(timerCount, TimerType.fromCode(type), 1, onPoint, channel, 1, save = enable == 1))
                timers.add(Timer(timerCount + 1, TimerType.fromCode(type), 1, offPoint, channel, 0, save = enable == 1))
            }
            13 -> {
                val enable = (queries["f"] == "on")
                val uOn1 = queries["u_on1"]?.toLongOrNull() ?: 0L
                val uOn2 = queries["u_on2"]?.toLongOrNull() ?: 0L
                val uOff1 = queries["u_off1"]?.toLongOrNull() ?: 0L
                val uOff2 = queries["u_off2"]?.toLongOrNull() ?: 0L
                val notify = queries["notification"]?.toIntOrNull() ?: 0
                val channel = (queries["c"]?.toIntOrNull() ?: 0)
                when {
                    enable -> {
                        // Each point is drawn from its range, with the upper end excluded. If the
                        // upper end is not above the lower one, nextLong throws and no reply is
                        // sent; for example, this happens when both keys are missing (0 and 0).
                        val chOn = (Random.nextLong(uOn1, uOn2))
                        val chOff = (Random.nextLong(uOff1, uOff2))
                        timers.add(Timer(timerCount, TimerType.SECURITY, 1, chOn, channel, 1, save = true, notification = notify == 1))
                        timers.add(Timer(timerCount + 1, TimerType.SECURITY, 1, chOff, channel, 0, save = true, notification = notify == 1))
                        // Channel byte 1 serves as the security flag: it is 1 while security
                        // timers exist and 0 after they are removed.
                        state!![1] = 1
                    }
                    else -> {
                        // Turning security off removes all security timers on every channel,
                        // whatever the c value.
                        timers.removeAll { it.type == TimerType.SECURITY }
                        state!![1] = 0
                    }
                }
            }
        }
        "demoClock() > end > queries: $queries  -  timers size: ${timers.size}"
        return GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(timers) to 200L
    }

    /**
     * Handles all control commands
     *
     * @param exchange Information about the current http exchange
     */
    private fun handleControlRequest(exchange: BrightnessActionsHost): Pair<String, Long> {
        // Parsed the same way as in the other handlers.
        val queries = exchange.requestURI.toString().replace("/Control?", "").split("&").associate { q -> q.split("=").let { it[0] to it[1] } }.toMap()
        // Debug text only; it is not logged
        "demoHttpControl() > queries: $queries"
        val request = queries["CMD"]?.toIntOrZero()
        when (request) {
            1 -> {
                // The readings are random within ranges whose upper end is excluded: temperature
                // 13 to 27, humidity 10 to 49 and light 60 to 89. CMD 2 returns the same kind of
                // reading.
                return Gson().toJson(Response(Section.State, Response.Data(temperature = Random.nextInt(13, 28).toFloat(), humidity = Random.nextInt(10, 50).toFloat(), light = Random.nextInt(60, 90).toFloat()))) to 200L
            }
            2 -> {
                val channel = queries["ch"]
                val action = queries["action"]
                return Gson().toJson(Response(Section.State, Response.Data(temperature = Random.nextInt(13, 28).toFloat(), humidity = Random.nextInt(10, 50).toFloat(), light = Random.nextInt(60, 90).toFloat()))) to 200L
            }
        }
        "demoHttpControl() > end > queries: $queries"
        // Any other CMD gets "ok".
        return "ok" to 200L
    }

    /**
     * Handles all device related commands
     *
     * @param exchange Information about the current http exchange
     */
    private fun handleDeviceRequest(exchange: BrightnessActionsHost): Pair<String, Long> {
        // The reply depends on CMD; unknown commands and the non-REMOTE case of CMD 8 get an empty
        // body.
        val queries = exchange.requestURI.toString().replace("/Device?", "").split("&").associate { q -> q.split("=").let { it[0] to it[1] } }.toMap()
        // Debug text only; it is not logged
        "demoDevice() > queries: $queries"
        when (queries["CMD"]?.toIntOrZero()) {
            // Only one fixed password gives "ok"; any other value, or a missing one, gives
            // "Wrong_pass".
            2 -> return (when (queries["pass"]) {
                "123456789" -> "ok"
                else -> "Wrong_pass"
            }) to 200L
            7 -> {
                return when (type) {
                    // REMOTE devices report the first four state bytes as text, so the state needs
                    // at least four bytes or no reply is sent.
                    DeviceType.REMOTE -> Gson().toJson(mapOf("ch0_state" to state!![0].toString(), "ch1_state" to state!![1].toString(), "ch2_state" to state!![2].toString(), "ch3_state" to state!![3].toString())) to 200L
                    else -> Gson().toJson(mapOf("assistant" to assistantMode, "water_pump_sync" to waterPumpSync, "traditional_key_mode" to traditionalKeyMode)) to 200L
                }
            }
            8 -> {
                // "ch2" becomes 2. An action of "on" gives 1, and anything else gives 0.
                val control = queries["control_type"]?.replace("ch", "")?.toIntOrZero() ?: 0
                val action = if (queries["action"] == "on") 1 else 0
                when (type) {
                    DeviceType.REMOTE -> {
                        // The channel is set and then reset to 0 after 500 ms, so the reply shows
                        // the value just set.
                        state!![control] = action.toByte()
                        postDelayed(500) {
                            try {
                                state!![control] = 0
                            } catch (e: Throwable) {
                            }
                        }
                        return Gson().toJson(mapOf("ch0_state" to state!![0].toString(), "ch1_state" to state!![1].toString(), "ch2_state" to state!![2].toString(), "ch3_state" to state!![3].toString())) to 200L
                    }
                    else -> {
                        // Do nothing other than returning an empty string as the response
                    }
                }
            }
            9 -> {
                return "ok" to 200L
            }
            10 -> {
                // The fixed password returns a fixed digit string; any other value returns
                // "Wrong_pass".
                return (when (queries["pass"]) {
                    "123456789" -> "0123456789"
                    else -> "Wrong_pass"
                }) to 200L
            }
            30 -> {
                // This removes every channel with that id; a missing or non-numeric id removes
                // channels with id 0. The reply is delayed 500 ms.
                channels.removeAll { it.id == (queries["id"]?.toIntOrNull() ?: 0) }
                return "ok" to 500L
            }
        }
        "demoDevice() > end > queries: $queries"
        return "" to 200L
    }

    /**
     * Handles all operator related commands
     *
     * @param exchange Information about the current http exchange
     */
    private fun handleOperatorRequest(exchange: BrightnessActionsHost): Pair<String, Long> {
        // Always answers with an empty JSON array.
        return "[]" to 200L
    }

    /**
     * Handles all remote related commands
     *
     * @param exchange Information about the current http exchange
     */
    private fun handleRemoteRequest(exchange: BrightnessActionsHost): Pair<String, Long> {
        // Every CMD gets the full user list, keeping only fields marked with @Expose, after 300
        // ms; only CMD 2 changes it.
        val queries = exchange.requestURI.toString().replace("/Remote?", "").split("&").associate { q -> q.split("=").let { it[0] to it[1] } }.toMap()
        // Debug text only; it is not logged
        "demoHttpRemote() > queries: $queries  -  size: ${remoteUsers.size}"
        when (queries["CMD"]?.toIntOrZero()) {
            1 -> {
            }
            2 -> {
                // Only userName is URL-decoded; the code, channel and action values are used as
                // received. A missing userName, or a missing or non-numeric task key, throws and
                // no reply is sent.
                val user = RemoteUser(name = URLDecoder.decode(queries["userName"], "UTF-8")!!)
                // Keys are indexed by button and task. For example, buttonCount=1, btn0_code=A,
                // btn0_taskCount=1, btn0_task0_channel=2 and btn0_task0_action=1 give one button
                // "Button 0" with one task (channel 2, action 1).
                for (btnIndex in 0 until (queries["buttonCount"].toIntOrZero())) {
                    RemoteUser.Button(
                        name = "Button $btnIndex",
                        code = (queries["btn${btnIndex}_code"]!!)
                    ).also { button ->
                        for (taskIndex in 0 until (queries["btn${btnIndex}_taskCount"].toIntOrZero())) {
                            button.tasks.add(
                                RemoteUser.Task(
                                    channel = (queries["btn${btnIndex}_task${taskIndex}_channel"]!!).toInt(),
                                    action = (queries["btn${btnIndex}_task${taskIndex}_action"]!!).toInt()
                                )
                            )
                        }
                        user.buttons.add(button)
                    }
                }
                // A user is added on every call, so a repeated request adds a second user with the
                // same name.
                remoteUsers.add(user)
            }
        }
        "demoHttpRemote() > end > queries: $queries  -  size: ${remoteUsers.size}"
        return GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(remoteUsers) to 300L
    }

    /**
     * Handles all channel related commands
     *
     * @param exchange Information about the current http exchange
     */
    private fun handleLearnRequest(exchange: BrightnessActionsHost): Pair<String, Long> {
        // Channels are learned with CMD 1 and renamed with CMD 2; any other CMD gets "ok" after
        // 200 ms.
        val queries = exchange.requestURI.toString().replace("/Learn?", "").split("&").associate { q -> q.split("=").let { it[0] to it[1] } }.toMap()
        // Debug text only; it is not logged
        "demoHttpLearn() > queries: $queries  -  channels size: ${channels.size}"
        when (queries["CMD"]?.toIntOrZero()) {
            1 -> {
                // The new id is the last id plus 1, or 0 when the list is empty. The type is
                // random from 1 to 4 because the upper bound is excluded.
                channels.add(
                    Channel(
                        id = channels.lastOrNull()?.let { it.id + 1 } ?: 0,
                        type = Random.nextInt(1, 5)
                    )
                )
                return (JSONObject().apply {
                    put("id", channels.last().id)
                    put("type", channels.last().type)
                    // The code is a random number from 1000 to 9999 with both ends included. It
                    // appears only in this reply and is not stored on the channel.
                    put("code", Random.nextInt(1000..9999).toString())
                }).toString() to 500L
            }
            2 -> {
                channels.forEach {
                    if (it.id == (queries["id"]?.toIntOrNull())) {
                        // A missing name or icon is stored as the text "null". Every channel with
                        // a matching id is updated.
                        it.name = (queries["name"]).toString()
                        it.icon = (queries["icon"]).toString()
                    }
                }
                // The reply is delayed 1000 ms.
                return "ok" to 1000L
            }
        }
        "demoHttpLearn() > end > queries: $queries  -  channels size: ${channels.size}"
        return "ok" to 200L
    }

    /**
     * Handles all temperature related commands
     *
     * @param exchange Information about the current http exchange
     */
    private fun handleTemperatureRequest(exchange: BrightnessActionsHost): Pair<String, Long> {
        // CMD 2 replaces the settings; every CMD returns the list as JSON, keeping only fields
        // marked with @Expose.
        val queries = exchange.requestURI.toString().replace("/Temperature?", "").split("&").associate { q -> q.split("=").let { it[0] to it[1] } }.toMap()
        // Debug text only; it is not logged
        "demoTemperature() > queries: $queries  -  temperatures size: ${temperatures.size}"
        when (queries["CMD"]?.toIntOrZero()) {
            1 -> {
            }
            2 -> {
                val onDegree = queries["on_degree"]?.toIntOrNull() ?: 0
                val onSpeed = queries["on_speed"]?.toIntOrNull() ?: 0
                val offDegree = queries["off_degree"]?.toIntOrNull() ?: 0
                // The new list always has two entries: entry 0 carries off_degree, and entry 1
                // carries on_speed and on_degree. Missing values become 0.
                temperatures = listOf(
                    Temperature(0, 0, 0, 0, offDegree),
                    Temperature(1, 1, 0, onSpeed, onDegree)
                )
            }
        }
        "demoTemperature() > end > queries: $queries  -  temperatures size: ${temperatures.size}"
        return GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(temperatures) to 200L
    }

    /**
     * No file descriptors are written, so 0 is returned.
     */
    override fun describeContents() = 0

    /**
     * The write order must match the read order in the Parcel constructor. Channels, remote users,
     * lanbezoState, assistantMode and the other fields not written here come back with their
     * defaults in a copy.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ssid)
        dest.writeEnum(type)
        dest.writeInt(stateLength)
        dest.writeByteArray(state)
        dest.writeInt(level)
        dest.writeParcelable(nightLightState, flags)
        dest.writeTypedList(timers)
        dest.writeTypedList(temperatures)
        dest.writeLong(timestamp)
    }

    /**
     * this() first builds a default instance, and its init block registers the observers. The
     * parcel fields then overwrite the defaults in the order writeToParcel used.
     */
    constructor(parcel: Parcel) : this() {
        ssid = parcel.readString() ?: ""
        // A null string gives VARIOUS; a name that matches no DeviceType makes valueOf throw.
        type = parcel.readString()?.let { DeviceType.valueOf(it) } ?: DeviceType.VARIOUS
        stateLength = parcel.readInt()
        // A null array read here leaves state null, and every command on the copy then returns "".
        state = parcel.createByteArray()
        level = parcel.readInt()
        nightLightState = parcel.readParcelable(NightLightState::class.java.classLoader) ?: NightLightState.defaultState
        // The timers are read into the new instance's empty list.
        parcel.readTypedList(timers, Timer.CREATOR)
        parcel.readTypedList(temperatures, Temperature.CREATOR)
        timestamp = parcel.readLong()
    }
}
