/*
 * Gson model of per-channel state: section holds a ViewMode, data holds one Data per channel, and
 * data0 stands in for channel 0. powerStateOf builds on dataOf's lookup. toJsonString uses a plain
 * Gson(), which ignores Expose, so error is written too.
 */
package com.brideto.data.remote

import androidx.annotation.Keep
import app.remote.ViewMode
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.math.roundToInt

@Keep
data class Response(
    @Expose @SerializedName("section")
    var section: ViewMode,
    @Expose @SerializedName("data")
    var data: List<Data>,
    @Expose @SerializedName("data0")
    var data0: Data? = null,
    var error: Error? = null
) {

    /**
     * Gives Gson a no-argument constructor, so keys missing from the JSON keep State and an empty
     * list.
     */
    constructor() :
        this(ViewMode.State, emptyList())

    constructor(data: Data) :
        this(ViewMode.State, listOf(data))

    constructor(section: ViewMode, data: Data) :
        this(section, listOf(data))

    // Falls back to data0 for channel 0 when no entry in data matches.
    fun dataOf(channel: Int) =
        (data.find { it.channel == channel }
            ?: when (channel) {
                0 -> data0
                else -> null
            })

    /**
     * Example: no match for channel 2 gives defaultValue; channel 0 falls back to data0's
     * powerState. Passing null as defaultValue gives null instead.
     */
    fun powerStateOf(channel: Int, defaultValue: Int? = 0) =
        dataOf(channel)?.powerState ?: defaultValue

    fun toJsonString(): String =
        Gson().toJson(this)

    /**
     * Every parameter has a default, so Gson can build it and absent keys stay zero or empty.
     */
    @Keep
    data class Data(
        @Expose @SerializedName("channel")
        var channel: Int = 0,
        @Expose @SerializedName("power_state")
        var powerState: Int = 0,
        @Expose @SerializedName("trigger_timeout")
        var triggerTimeout: Long = 0,
        @Expose @SerializedName("temperature")
        var temperature: Float = 0.0f,
        @Expose @SerializedName("humidity")
        var humidity: Float = 0.0f,
        @Expose @SerializedName("light")
        var light: Float = 0f,
        @Expose @SerializedName("hash")
        var hash: String = ""
    ) {
        // Rounded and clamped to 0..100.
        val humidityPercent: Int
            get() = humidity.roundToInt().let {
                // Example: 100.6 rounds to 101 and gives 100. A NaN makes roundToInt throw.
                when {
                    it > 100 -> 100
                    it < 0 -> 0
                    else -> it
                }
            }

        // Rounded and clamped to 0..100.
        val lightPercent: Int
            get() = light.roundToInt().let {
                // Example: -3.7 rounds to -4 and gives 0.
                when {
                    it > 100 -> 100
                    it < 0 -> 0
                    else -> it
                }
            }
    }

    /**
     * No Expose here, so a Gson that keeps only Expose fields skips it.
     */
    @Keep
    data class Error(
        val code: Int = 0,
        val message: String = ""
    )
}
