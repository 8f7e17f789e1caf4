/*
 * Last step of the per-device chain: parses the device settings reply and merges everything
 * gathered into a device record. A record already stored under this SSID is updated in place.
 * Otherwise any matching entries in the pending list are updated, and failing that a new device is
 * built and added to the list. On success or failure alike, the counter is lowered once and the
 * callback run.
 */
package app.device.dialog

import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.db.models.Modem
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import app.connection2.Protocol
import app.ui.getColorCompat
import app.ui.toIntOrZero
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DeviceUpsertCallback(
    private val ssid: String,
    private val typeMatchedBySsid: Ref.BooleanRef,
    private val version: Double?,
    private val connIpRef: Ref.ObjectRef<String>,
    private val deviceId: String,
    private val password: String,
    private val devices: MutableList<Device>,
    private val typeRef: Ref.ObjectRef<DeviceType>,
    private val fragment: DevicesFragment,
    private val mac: String,
    private val pendingCount: Ref.IntRef,
    private val onDone: () -> Unit,
) : (String) -> Unit {
    override fun invoke(deviceResponse: String) {
        handleDeviceResponse(deviceResponse)
    }

    private fun handleDeviceResponse(deviceResponse: String) {
        try {
            val deviceJson = JSONObject(deviceResponse)
            val ctrlType = deviceJson.optString("lamp_type").toIntOrZero()
            // getJSONArray throws when modem is missing, which sends the whole reply to the catch
            // below.
            val modemList = deviceJson.getJSONArray("modem")
            // Each saved router is its SSID, or an object with ssid and pass.
            val modems = Array(modemList.length()) { i ->
                modemList.optJSONObject(i)?.let { Modem(it.optString("ssid"), it.optString("pass")) } ?: Modem(modemList.optString(i))
            }
            val knownName = deviceJson.optString("known_name")
            // The device sends UTF-8 text that arrives read as ISO-8859-1
            val name = String(knownName.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)

            // The stored record is looked up by the SSID through findByIp.
            val existing = App.database!!.deviceDao.findByIp(ssid)
            if (existing != null) {
                // The stored name is replaced only when both the record and this scan matched the
                // type through the second SSID lookup.
                if (existing.isSimilarType == true && typeMatchedBySsid.element) {
                    existing.name = name
                }
                existing.ctrlType = ctrlType
                existing.version = version
                existing.connIp = connIpRef.element
                existing.connType = Protocol.UDP
                existing.modems = modems
                existing.mqttUsername = deviceId
                existing.mqttPassword = password
            } else {
                // Every pending entry with this SSID gets the same values, so a repeated reply
                // from one device does not add a second entry.
                if (devices.any { it.ssid == ssid }) {
                    devices.forEach {
                        if (it.ssid == ssid) {
                            if (it.isSimilarType == true && typeMatchedBySsid.element) it.name = name
                            it.ctrlType = ctrlType
                            it.version = version
                            it.connIp = connIpRef.element
                            it.connType = Protocol.UDP
                            it.modems = modems
                            it.mqttUsername = deviceId
                            it.mqttPassword = password
                        }
                    }
                } else {
                    // A null type throws here and goes to the catch, so no device is added.
                    val type = typeRef.element!!
                    val device = Device(
                        type.knownName(fragment.context),
                        ssid,
                        mac,
                        wifiSecurity = null,
                        type = type,
                        isSimilarType = typeMatchedBySsid.element,
                        ctrlType = ctrlType,
                        version = version,
                        channels = Channel.createDefaultChannels(type, fragment.context, version),
                        apState = 1,
                        mqttUsername = deviceId,
                        mqttPassword = password,
                        backgroundColor = fragment.context!!.getColorCompat(R.color.colorPrimary),
                    )
                    device.connIp = connIpRef.element
                    device.connType = Protocol.UDP
                    device.modems = modems
                    devices.add(device)
                }
            }
            // Both paths lower the counter exactly once, balancing the increment made when the
            // broadcast answered.
            pendingCount.element--
            onDone()
        } catch (t: Throwable) {
            pendingCount.element--
            onDone()
        }
    }
}
