/*
 * Second step of the per-device chain: parses the device's network reply into its connection IP,
 * SSID, MAC, version and type. It then requests the device's ID and password. The results are held
 * in Ref objects so that the later callbacks share them. Any parse or request failure lowers the
 * counter and runs the callback, ending this device's chain.
 */
package app.device.dialog

import android.widget.RelativeLayout
import androidx.core.view.isGone
import app.attr.ViewIds
import app.net.Hosts
import app.net.RequestBuilder
import wifi.normalizeSsid
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class NetworkInfoCallback(
    private val fragment: DevicesFragment,
    private val url: String,
    private val counter: Ref.IntRef,
    private val callback: () -> Unit,
    private val devices: MutableList<Device>,
) : (String) -> Unit {
    override fun invoke(networkResponse: String) {
        handleNetworkInfo(networkResponse)
    }

    private fun handleNetworkInfo(networkResponse: String) {
        try {
            // The progress layout is hidden as soon as a device answers, provided the fragment
            // already has devices.
            fragment.view?.findViewById<RelativeLayout>(ViewIds.progressLayout)
                ?.let { it.isGone = fragment.deviceCount != 0 }

            val networkJson = JSONObject(networkResponse)
            val connIpRef = Ref.ObjectRef<String>()
            connIpRef.element = networkJson.getString("yourIP")
            // A device that reports "IP unset" is reached at the fixed Hosts.deviceIp instead.
            if (connIpRef.element!!.contains("IP unset")) {
                connIpRef.element = Hosts.deviceIp
            }
            val ssid = networkJson.getString("APSSID").normalizeSsid()
            val mac = networkJson.getString("APmacAddress").uppercase(Locale.US)
            // Takes the number at the end of the version text: "v1.25" gives 1.25 and "2" gives
            // 2.0. Text with no digits at its end matches empty and gives null.
            val version = Regex("\\d*\\.?\\d*\$").find(networkJson.getString("device_ver"))?.value?.toDoubleOrNull()
            val typeRef = Ref.ObjectRef<DeviceType>()
            typeRef.element = DeviceType.fromSsid(ssid)
            val typeMatchedBySsid = Ref.BooleanRef()
            // Fall back to the second lookup when the first one gives no specific type
            if (typeRef.element == DeviceType.VARIOUS) {
                typeRef.element = DeviceType.fromNormalizedSsid(ssid)
                if (typeRef.element != DeviceType.VARIOUS) {
                    typeMatchedBySsid.element = true
                }
            }

            RequestBuilder(fragment.context)
                .setUrl(url + "Networks?")
                .addParam("CMD", "13")
                .send(
                    DeviceInfoCallback(
                        fragment = fragment,
                        url = url,
                        counter = counter,
                        callback = callback,
                        ssid = ssid,
                        typeMatchedBySsid = typeMatchedBySsid,
                        version = version,
                        connIpRef = connIpRef,
                        devices = devices,
                        typeRef = typeRef,
                        mac = mac,
                    ),
                    DeviceInfoErrorHandler(counter, callback),
                )
        } catch (t: Throwable) {
            counter.element--
            callback()
        }
    }
}
