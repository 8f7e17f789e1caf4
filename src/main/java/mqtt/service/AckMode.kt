/*
 * Enumerates two acknowledgement modes: AUTO_ACK and MANUAL_ACK.
 */
package mqtt.service

internal enum class AckMode {
    AUTO_ACK, MANUAL_ACK
}
