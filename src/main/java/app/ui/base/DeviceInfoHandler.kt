/*
 * Handles the device's info reply, which DeviceLookupHandler requests after fetching MQTT
 * credentials. It parses the JSON and checks that the fragment's device still has the SSID
 * captured when the request started. If it does, it copies type, version, address, modems and
 * credentials onto the device and upserts it. Any parse or database failure is caught and only
 * printed.
 */
package app.ui.base

import app.connection2.Protocol
import app.ui.toIntOrZero
import com.brideto.App
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DeviceInfoHandler(

    private val fragment: DeviceFragment,

    private val ssid: String?,

    private val version: Double?,

    private val ipRef: Ref.ObjectRef<String>,

    private val mqttUsername: String?,

    private val mqttPassword: String?

) : (String) -> Unit {

    override fun invoke(deviceResponse: String) {
        try {
            val deviceJson = JSONObject(deviceResponse)
            val ctrlType = toIntOrZero(deviceJson.optString("lamp_type"))
            // getJSONArray throws when "modem" is missing, so the whole update is skipped rather
            // than applied partly.
            val modems = deviceJson.getJSONArray("modem")
            // The device sends the name as Latin-1 bytes; read them back as UTF-8
            val knownName = String(deviceJson.optString("known_name").toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            // A reply that arrives after the fragment switched to a device with another SSID is
            // ignored.
            if (fragment.device?.ssid == ssid) {
                // The name is replaced only for a device flagged isSimilarType, and the flag is
                // cleared right after.
                if (fragment.device?.isSimilarType == true) {
                    fragment.device!!.name = knownName
                }
                fragment.device!!.isSimilarType = false
                fragment.device!!.ctrlType = ctrlType
                fragment.device!!.version = version
                // ipRef is read now, at reply time, so the stored address is whatever the shared
                // reference holds at this moment.
                fragment.device!!.connIp = ipRef.element
                fragment.device!!.connType = Protocol.UDP
                fragment.device!!.setModems(modems)
                fragment.device!!.mqttUsername = mqttUsername
                fragment.device!!.mqttPassword = mqttPassword
                App.database!!.deviceDao.upsert(fragment.device!!)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
