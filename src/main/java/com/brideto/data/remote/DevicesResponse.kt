/*
 * Gson model for a response whose "data" array holds objects read into Item.
 */
package com.brideto.data.remote

import androidx.annotation.Keep
import app.remote.ErrorResponse
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class DevicesResponse(
    @SerializedName("data")
    @Expose
    var data: List<Item>? = null
) : ErrorResponse() {
    /**
     * Each entry's JSON "username" key lands in value.
     */
    @Keep
    data class Item(
        @SerializedName("username")
        @Expose
        var value: String? = null
    )
}
