/*
 * Third step of the per-device chain: reads the device's ID and password from its reply, then
 * requests its device settings. Everything gathered earlier (SSID, MAC, type, version and
 * connection IP) is passed on unchanged. The two new values go with it to the callback that writes
 * the device record, and the shared counter and callback travel along too.
 */
package app.device.dialog

import app.net.RequestBuilder
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DeviceInfoCallback(
    private val fragment: DevicesFragment,
    private val url: String,
    private val counter: Ref.IntRef,
    private val callback: () -> Unit,
    private val ssid: String,
    private val typeMatchedBySsid: Ref.BooleanRef,
    private val version: Double?,
    private val connIpRef: Ref.ObjectRef<String>,
    private val devices: MutableList<Device>,
    private val typeRef: Ref.ObjectRef<DeviceType>,
    private val mac: String,
) : (String) -> Unit {
    override fun invoke(response: String) {
        handleDeviceInfo(response)
    }

    private fun handleDeviceInfo(response: String) {
        // A reply that is not valid JSON, or that lacks ID or pass, ends the chain here: the
        // counter is lowered and the callback run, as an error reply would.
        try {
            val responseJson = JSONObject(response)
            // These become the device's MQTT user name and password in the next step.
            val deviceId = responseJson.getString("ID")
            val password = responseJson.getString("pass")

            RequestBuilder(fragment.context)
                .setUrl(url + "Device?")
                .addParam("CMD", "1")
                .send(
                    DeviceUpsertCallback(
                        ssid = ssid,
                        typeMatchedBySsid = typeMatchedBySsid,
                        version = version,
                        connIpRef = connIpRef,
                        deviceId = deviceId,
                        password = password,
                        devices = devices,
                        typeRef = typeRef,
                        fragment = fragment,
                        mac = mac,
                        pendingCount = counter,
                        onDone = callback,
                    ),
                    NetworkErrorHandler(counter, callback),
                )
        } catch (t: Throwable) {
            counter.element--
            callback()
        }
    }
}
