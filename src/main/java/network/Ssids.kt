package network

import wifi.normalizeSsid

/** The SSID as shown to the user and used as the device's message topic. */
fun String.formatSsid(): String = normalizeSsid()

@JvmName("formatSsidOf")
fun formatSsid(ssid: String): String = ssid.formatSsid()
