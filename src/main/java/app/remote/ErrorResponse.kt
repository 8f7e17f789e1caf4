/*
 * Gson model for an error payload with a message and a numeric code, constructible from a devices
 * response or from an exception.
 */
package app.remote

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.brideto.data.remote.DevicesResponse

open class ErrorResponse(
    @Expose @SerializedName("error_message") var errorMessage: String? = null,
    @Expose @SerializedName("error") var error: Int? = null
) {

    /**
     * A null response yields the message "null" and code 0.
     */
    constructor(response: DevicesResponse?): this(
        response?.errorMessage ?: "null",
        response?.error       ?: 0
    )

    constructor(t: Throwable): this(
        t.message,
        0
    )

}
