package extensions

/**
 * A device's Wi-Fi name is its maker and type followed by its serial, "ACME(PSH213)00000012": the
 * serial after the closing parenthesis identifies the device.
 */
fun uniqueSsid(ssid: String): String = ssid.substringAfterLast(')')

/**
 * The first eight characters of the serial, or null when the serial is shorter. Demo devices use
 * "000000" and two digits.
 */
fun prefix(ssid: String): String? = uniqueSsid(ssid).take(8).takeIf { it.length == 8 }

/**
 * Android reports the name of the current Wi-Fi network in quotes; null gives "".
 */
fun cleanSsid(ssid: String?): String = ssid?.removeSurrounding("\"") ?: ""
