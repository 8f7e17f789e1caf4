package extensions

import com.brideto.data.local.models.DemoDevice

private val demoDevices = HashMap<String, DemoDevice>()

/**
 * The demo devices made so far in this process, by the ssid of their Device row.
 */
fun demos(): MutableMap<String, DemoDevice> = demoDevices
