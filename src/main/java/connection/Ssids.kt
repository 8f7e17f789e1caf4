package connection

import transport.isDeviceSsid

/** Networks a device is not offered as its modem: those of other devices. */
fun String.isIgnoredSsid(): Boolean = isDeviceSsid(this)
