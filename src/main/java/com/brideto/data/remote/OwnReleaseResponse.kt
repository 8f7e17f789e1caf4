/*
 * Gson model for a response whose "data" field is one string, plus ErrorResponse fields.
 */
package com.brideto.data.remote

import androidx.annotation.Keep
import app.remote.ErrorResponse
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class OwnReleaseResponse(
    @SerializedName("data")
    @Expose
    var data: String? = null
) : ErrorResponse()
