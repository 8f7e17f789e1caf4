/*
 * Holds a request as a section plus values; getState always returns one shared instance whose Gson
 * form is {"section":"Control","value":{"CMD":1}}.
 */
package com.brideto.utils.connection.mqtt

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Request model sent via MQTT: a section with its values.
 */
@Keep
data class MqttRequest(
        @SerializedName(value = "section") @Expose var section: String,
        @SerializedName(value = "value") @Expose var value: Map<String,Any> = LinkedHashMap()
) {
    companion object {
        /**
         * Shared by every caller, so assigning its var fields changes it everywhere.
         */
        private val state: MqttRequest = MqttRequest("Control", mapOf("CMD" to 1))
        val getState: MqttRequest
            get() = state
    }
}
