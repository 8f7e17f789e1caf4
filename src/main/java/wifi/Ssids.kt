package wifi

/**
 * An SSID as the network calls itself: without the quotes Android puts round it in a Wi-Fi
 * configuration, and without surrounding spaces or line breaks. A plain SSID stays as it is (the
 * no-break space that starts a demo device's SSID too), so the result can be stored and compared
 * with scanned SSIDs.
 */
fun String.normalizeSsid(): String = trim { it <= ' ' }.removeSurrounding("\"")

fun String.displaySsid(): String = normalizeSsid()

/**
 * A device name reduced to its model for a loose comparison: the part in brackets if there is one,
 * upper case, letters and digits only. "ACME(psh213-2)0042" and "PSH213-2" both give "PSH2132".
 */
fun String.normalizeDeviceName(): String {
    val model = substringAfter('(', this).substringBefore(')')
    return model.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
}

@JvmName("normalizeSsidOf")
fun normalizeSsid(ssid: String): String = ssid.normalizeSsid()
