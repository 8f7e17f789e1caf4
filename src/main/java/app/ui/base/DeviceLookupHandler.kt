/*
 * Handles the first reply from a device. It reads its "ID" and "pass" fields, then sends CMD=1 to
 * the same host's Device endpoint. That reply goes to DeviceInfoHandler with the two values as
 * MQTT username and password. A missing field throws and stops the chain with only a printed
 * trace.
 */
package app.ui.base

import app.net.RequestBuilder
import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal class DeviceLookupHandler(
    private val fragment: DeviceFragment,

    private val host: String,

    private val ssid: String?,

    private val version: Double?,

    private val ipRef: Ref.ObjectRef<String>

) : (String) -> Unit {

    override fun invoke(response: String) {
        try {
            val obj = JSONObject(response)
            val username = obj.getString("ID")
            val password = obj.getString("pass")
            RequestBuilder(fragment.context)
                .setUrl("http://$host/Device?")
                .addParam("CMD", "1")
                .send(DeviceInfoHandler(fragment, ssid, version, ipRef, username, password), DeviceRequestErrorHandler)

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
