package transport

import com.brideto.data.local.models.DeviceType
import wifi.deviceTypeOf

/** Whether the SSID is the network of one of the app's device types. */
fun isDeviceSsid(ssid: String?): Boolean = deviceTypeOf(ssid) != DeviceType.VARIOUS
