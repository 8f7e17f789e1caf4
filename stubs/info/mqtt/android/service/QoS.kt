// Stand-in for the Android MQTT client's quality-of-service levels (info.mqtt.android.service).
package info.mqtt.android.service

enum class QoS(val value: Int) {
    AtMostOnce(0),
    AtLeastOnce(1),
    ExactlyOnce(2)
}
