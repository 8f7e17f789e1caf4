/*
 * Holds a reply's section and its payload as text, object or array, with a colon-split view of the
 * text and a Gson JSON toString.
 */
package com.brideto.utils.connection.mqtt

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject

/**
 * Response model received via MQTT.
 */
@Keep
data class MqttResponse(
        @SerializedName(value = "section") @Expose var section: String,
        @SerializedName(value = "str") @Expose var str: String? = null,
        @SerializedName(value = "obj") @Expose var obj: JSONObject? = null,
        @SerializedName(value = "arr") @Expose var arr: JSONArray? = null
) {
    /**
     * Recomputed on each access; "a:b" gives ["a","b"], and a null str gives null.
     */
    val strSplited: List<String>?
        get() = str?.split(":")


    override fun toString(): String = Gson().toJson(this)
}
