package connection

import android.content.Context
import app.connection2.Protocol
import app.net.DeviceConnector
import app.net.UdpResponse
import com.brideto.data.local.db.models.Device

/** The protocols a device is reached by, under the name MainAct subscribes to. */
typealias ConnType = Protocol

/** Finds the device on the LAN; the answer's url is its web address, null when it doesn't answer. */
fun Context.connectToDevice(device: Device?, callback: (UdpResponse?) -> Unit) = DeviceConnector.sendUdpRequest(this, device, callback)
