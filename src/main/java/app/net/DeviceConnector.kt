package app.net

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import app.connection2.ConnectionState
import app.connection2.Protocol
import app.connect.ActionDialogs
import app.mqtt.MqttManager
import app.ui.base.BaseDeviceFragment
import app.ui.extractHost
import app.ui.runInBackground
import app.ui.runOnMainThread
import app.ui.showSnackbar
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DemoDevice
import com.brideto.utils.connection.ConnMngr
import com.brideto.utils.connection.mqtt.MqttRequest
import com.brideto.utils.connection.mqtt.MqttResponse
import network.formatSsid
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import wifi.normalizeSsid
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * Talks to one device: over UDP on the LAN (commands, and finding the device's address for its
 * web pages), over HTTP at that address, or through the MQTT broker; and the device's names
 * (SSID, serial) and firmware files.
 */
object DeviceConnector {

    private var demoMode = false

    /** Once on, demo devices are reached on this phone (127.0.0.1), where the demo answers. */
    fun setDemoMode(enabled: Boolean) {
        demoMode = enabled
    }

    //region names

    fun normalizeSsid(ssid: String): String = ssid.normalizeSsid()

    fun formatSsid(ssid: String): String = ssid.formatSsid()

    /** The serial: what follows the model in an SSID, "ACME(PSH213)12345678" gives "12345678". */
    fun serialFromSsid(ssid: String): String = ssid.normalizeSsid().substringAfterLast(')')

    fun getSerial(device: Device?): String = serialFromSsid(device?.ssid ?: "")

    fun getDeviceId(device: Device?): String = getSerial(device)

    /** The SSID of the stored device with this serial; the serial itself when none has it. */
    fun ssidFromSerial(serial: String): String =
        App.database?.deviceDao?.devices?.firstOrNull { serialFromSsid(it.ssid ?: "") == serial }?.ssid ?: serial

    /** A pattern for the serial as a command packet carries it: one digit a byte, joined in decimal. */
    fun escape(ssid: String): String = Regex.escape(serialFromSsid(ssid))

    /** The key a device is stored under (its SSID) for the network the phone is on. */
    fun ipOf(ssid: String): String = ssid.normalizeSsid()

    fun labelOf(ssid: String): String = ssid.formatSsid()

    /** A sensor operator's destination: "PEK", the model and the serial, "PEKPSH21312345678". */
    fun toDestination(ssid: String): String = "PEK" + ssid.normalizeSsid().substringAfter('(').replace(")", "")

    /** The stored device's SSID for an operator's destination. */
    fun toIp(destination: String): String =
        App.database?.deviceDao?.devices?.firstOrNull { toDestination(it.ssid ?: "") == destination }?.ssid ?: destination

    fun formatAddress(destination: String): String = destination.takeLast(8)

    fun isActiveSsid(ssid: String): Boolean =
        ConnMngr.getWifiSsid(ConnMngr.peekValue()?.appContext).normalizeSsid() == ssid.normalizeSsid()

    /** Arabic yeh and kaf as their Persian forms. */
    fun normalizeText(text: String): String = text.replace('ي', 'ی').replace('ك', 'ک')

    //endregion

    //region checks

    /** True when the child lock blocks commands to the device (see ConnectionChecker). */
    fun check(activity: Activity?, device: Device?): Boolean = ConnectionChecker.isConnectionBlocked(activity, device)

    /**
     * Whether a request may go to the device now: not blocked by the child lock, and with a network
     * to reach it, else a message on root.
     */
    fun checkConnection(device: Device, activity: Activity, root: View?): Boolean {
        if (check(activity, device)) return false
        if (device.isDemo || App.isOnline || ConnMngr.isWifiConnected(activity)) return true
        activity.showSnackbar(root, message = activity.getString(R.string.turn_on_wifi_or_data))
        return false
    }

    //endregion

    //region UDP

    private fun udpHosts(device: Device?): List<String> =
        if (device?.isDemo == true && demoMode) listOf("127.0.0.1").also { DemoDevice.ensureServing() }
        else listOfNotNull(device?.connIp?.substringBefore(':')?.takeIf { it.isNotBlank() }, Hosts.broadcastIp).distinct()

    /**
     * Sends the packet to each host on the UDP port, twice if no answer comes within timeoutMs, and
     * gives the first answer.
     */
    fun exchange(hosts: List<String>, data: ByteArray, timeoutMs: Int = 2500): UdpResponse {
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.soTimeout = timeoutMs
            var error: Throwable = SocketTimeoutException()
            repeat(2) {
                hosts.forEach { host ->
                    runCatching { socket.send(DatagramPacket(data, data.size, InetAddress.getByName(host), Hosts.udpPort)) }
                        .onFailure { error = it }
                }
                try {
                    val packet = DatagramPacket(ByteArray(16 * 1024), 16 * 1024)
                    socket.receive(packet)
                    return UdpResponse(packet)
                } catch (e: SocketTimeoutException) {
                    error = e
                }
            }
            throw error
        }
    }

    /** A command packet: the header ([flag, group, action, channel, …]) to 15 bytes, then the serial, a digit a byte. */
    fun packet(device: Device?, vararg header: Byte): List<Byte> =
        header.toList() + List(15 - header.size) { 0.toByte() } + getSerial(device).map { (it.code - 48).toByte() }

    /** Sends command to the device; the answer, or the error, comes back on the main thread. */
    fun sendCommand(context: Context?, device: Device?, command: List<Byte>, callback: (UdpResponse?, Throwable?) -> Unit) {
        runInBackground {
            val result = runCatching { exchange(udpHosts(device), command.toByteArray()) }
            runOnMainThread { callback(result.getOrNull(), result.exceptionOrNull()) }
        }
    }

    /** Asks the device for its channel states; the answer's url is where its web pages are. Null when it doesn't answer. */
    fun sendUdpRequest(context: Context?, device: Device?, callback: (UdpResponse?) -> Unit) =
        sendCommand(context, device, packet(device, 1, 3, 1)) { response, _ -> callback(response) }

    fun connect(context: Context?, device: Device?, callback: (UdpResponse?) -> Unit) = sendUdpRequest(context, device, callback)

    //endregion

    //region MQTT

    private fun toResponse(payload: ByteArray): MqttResponse {
        val json = JSONObject(String(payload, Charsets.UTF_8))
        return MqttResponse(
            json.optString("section"),
            if (json.has("str")) json.optString("str") else null,
            json.optJSONObject("obj"),
            json.optJSONArray("arr")
        )
    }

    /**
     * Publishes request to the device through the broker, logged in with the device's MQTT
     * account, and hands on the device's answer. onError gets the cause when the client can't
     * connect, the send fails or no answer comes within timeout ms. sendEvents posts the
     * COMMAND_MESSAGE_* events; reconnect reconnects a client that exists already.
     */
    fun sendMqttRequest(
        context: Context,
        sendEvents: Boolean,
        device: Device?,
        request: MqttRequest,
        reconnect: Boolean = true,
        timeout: Int? = null,
        onResponse: (MqttResponse) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val manager = MqttManager.get(context.applicationContext)
        val id = device?.mqttUsername
        manager.connect(id, device?.mqttPassword, reconnect || id == null || !manager.clients.has(id)) { connected, _ ->
            if (!connected) {
                onError(IllegalStateException("MQTT client $id is not connected"))
                return@connect
            }
            manager.publishToDevice(device, request, timeout ?: 4000, sendEvents) { message ->
                if (message == null) {
                    onError(SocketTimeoutException("no answer from $id"))
                    return@publishToDevice
                }
                val response = try {
                    toResponse(message.payload)
                } catch (t: Throwable) {
                    onError(t)
                    return@publishToDevice
                }
                onResponse(response)
            }
        }
    }

    fun sendMqtt(
        context: Context,
        sendEvents: Boolean,
        device: Device?,
        request: MqttRequest,
        onResponse: (MqttResponse) -> Unit,
        onError: (Throwable) -> Unit
    ) = sendMqttRequest(context, sendEvents, device, request, onResponse = onResponse, onError = onError)

    //endregion

    /**
     * A device screen's state: connects to the device (ConnMngr), then asks for its state, at
     * /Control?CMD=1 on its address or as MqttRequest.getState (a demo device: its UDP state). onStart runs at once, then
     * onResponse(state, protocol) or onError, on the main thread. False when the child lock blocks it.
     */
    fun connect(
        fragment: Fragment,
        activity: FragmentActivity?,
        tab: BaseDeviceFragment.Tab,
        device: Device?,
        immediate: Boolean,
        onStart: () -> Unit,
        onError: () -> Unit,
        onResponse: (String, Protocol) -> Unit
    ): Boolean {
        if (activity == null || device == null || check(activity, device)) return false
        onStart()
        val fail = { runOnMainThread { if (fragment.isAdded) onError() } }
        val reply = { text: String, protocol: Protocol -> runOnMainThread { if (fragment.isAdded) onResponse(text, protocol) } }
        val askHttp = { url: String ->
            RequestBuilder(activity).setUrl(url + "Control?").addParam("CMD", "1")
                .send({ reply(it, Protocol.UDP) }, { fail() })
        }
        if (device.isDemo) {
            // A demo device answers its state to the packet that names it, and takes HTTP only after one.
            sendUdpRequest(activity, device) { response ->
                if (response == null) fail() else reply(ActionDialogs.ChannelActions.stateOf(device, response.response), Protocol.UDP)
            }
            return true
        }
        ConnMngr.createForActivity(activity).connect(device, tab, showModemDialog = immediate) { state, protocol ->
            when {
                state == ConnectionState.CONNECTING -> {}
                state != ConnectionState.CONNECTED -> fail()
                protocol == Protocol.MQTT -> sendMqttRequest(activity, false, device, MqttRequest.getState,
                    onResponse = { reply(it.obj?.toString() ?: it.arr?.toString() ?: it.str ?: "", Protocol.MQTT) },
                    onError = { fail() })
                else -> sendUdpRequest(activity, device) { response ->
                    if (response == null) {
                        fail()
                    } else {
                        if (device.connIp != response.url.extractHost()) device.updateConnType(activity, Protocol.UDP, response.url.extractHost())
                        askHttp("http://${device.connIp}/")
                    }
                }
            }
        }
        return true
    }

    //region firmware

    fun getFirmwareDir(context: Context): String = File(context.filesDir, "firmware").apply { mkdirs() }.path + "/"

    fun getFirmwareName(device: Device?): String = (device?.type?.typeName ?: "device") + ".dll"

    /** The text that came with the downloaded firmware ("#version#" and the changes). */
    fun getFirmwareFile(device: Device?, context: Context): File = File(getFirmwareDir(context) + getFirmwareName(device) + ".txt")

    /** The downloaded firmware, null before it is downloaded. */
    fun getUpgradeFile(device: Device?, context: Context): File? =
        File(getFirmwareDir(context) + getFirmwareName(device)).takeIf { it.exists() && getFirmwareFile(device, context).exists() }

    /** Posts the file to the device's upload page and waits for the answer: callback(status, body). */
    fun uploadFile(file: File, url: String, callback: (Int, String) -> Unit) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("update", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file))
            .build()
        val client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
        client.newCall(Request.Builder().url(url).post(body).build()).execute().use {
            callback(it.code(), it.body()?.string() ?: "")
        }
    }

    //endregion

    /** Offers text to the apps that can share it. */
    fun share(fragment: Fragment, text: String, subject: String, title: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        fragment.context?.startActivity(Intent.createChooser(intent, title))
    }

    /** Pages of a device screen keep their place: no overscroll glow between them. */
    fun configurePager(pager: ViewPager2) {
        pager.getChildAt(0)?.overScrollMode = View.OVER_SCROLL_NEVER
    }
}
