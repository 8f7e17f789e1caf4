package mqtt.service

/**
 * Completion status of an MQTT action
 */
internal enum class Outcome {
    /**
     * OK and ERROR are the only outcomes; there is no pending state.
     */
    OK,
    ERROR
}
