package app.extensions

import transport.isDeviceSsid

/** Whether this network (its SSID) is one of the app's devices, i.e. the phone talks to it directly. */
fun String?.isPek(): Boolean = isDeviceSsid(this)

/** The topic the app publishes a device's requests on, the device's client id being this. */
fun String.toPublishTopic(): String = "$this/request"

/** The topic the device answers on. */
fun String.toSubscribeTopic(): String = "$this/response"
