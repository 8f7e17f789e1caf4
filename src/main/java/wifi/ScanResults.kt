package wifi

import android.net.wifi.ScanResult
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import transport.isDeviceSsid

/** The scanned networks of devices that the list does not hold yet. */
fun List<ScanResult>.matchScanResults(devices: List<Device>): List<ScanResult> =
    filter { result -> isDeviceSsid(result.SSID) && devices.none { it.ssid?.normalizeSsid() == result.SSID.normalizeSsid() } }

/** The type a device's SSID names, VARIOUS when it names none. */
fun deviceTypeOf(ssid: String?): DeviceType = DeviceType.fromSsid(ssid).takeIf { it != DeviceType.VARIOUS }
    ?: DeviceType.fromNormalizedSsid(ssid)
