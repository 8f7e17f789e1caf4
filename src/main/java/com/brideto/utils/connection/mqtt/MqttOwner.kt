/*
 * Keeps an account's username and password in memory and in the preferences named by name, keeps
 * Firebase topic subscriptions in step with that account, and runs device calls authenticated with
 * it. The constructor loads saved credentials and subscribes, while set and clear update memory,
 * storage and topics together. getAll, ownAll and releaseAll send the stored credentials to
 * DeviceApiHolder.api and report through the callback either a result or an ErrorResponse, never
 * both. own and release wrap the list calls for a single device. The list calls need saved or set
 * credentials first, since a missing value throws and is reported as an error.
 */
package com.brideto.utils.connection.mqtt

import android.content.Context
import androidx.annotation.Keep
import app.remote.DeviceApiHolder
import app.remote.ErrorResponse
import app.ui.openPreferences
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.brideto.data.remote.DevicesResponse
import com.brideto.data.remote.OwnReleaseResponse
import com.brideto.ui.account.OwnDevice
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Keep
class MqttOwner(public val context: Context?) {

    companion object {
        /**
         * Preferences file name under which the credentials are saved and later wiped.
         */
        const val name = "mqttowner"
    }

    @SerializedName(value = "username")
    @Expose
    var username: String?

    @SerializedName(value = "password")
    @Expose
    var password: String?

    init {
        // Both values start as null when there is no context or nothing has been saved.
        username = context?.openPreferences(name)?.getString("username", null)
        password = context?.openPreferences(name)?.getString("password", null)

        if (!username.isNullOrEmpty()) {
            // Subscribing only when a username exists keeps a logged-out install off both topics;
            // the second name embeds the username, e.g. "account_is_u1".
            FirebaseMessaging.getInstance().subscribeToTopic("has_account")
            FirebaseMessaging.getInstance().subscribeToTopic("account_is_${username!!}")
        }
    }

    //region subfunc

    public fun clear() {
        // Topics are dropped before username is nulled, because the per-account topic name is
        // built from it.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("has_account")
        if (!username.isNullOrEmpty()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("account_is_${username!!}")
        }

        username = null
        password = null
        // Wipes every key in that preferences file, not just the two credentials.
        context?.openPreferences(name)?.edit()?.clear()?.apply()
    }

    public fun isLoggedIn(): Boolean{
        return !username.isNullOrEmpty()
    }

    /**
     * Empty strings are still saved but leave the device off the account topics, and isLoggedIn
     * then stays false.
     */
    public fun set(username: String, password: String) {
        this.username = username
        this.password = password
        context?.openPreferences(name)?.edit()?.putString("username", username)?.putString("password", password)?.apply()

        if (username.isNotEmpty()) {
            FirebaseMessaging.getInstance().subscribeToTopic("has_account")
            FirebaseMessaging.getInstance().subscribeToTopic("account_is_${username}")
        }
    }
    //endregion

    //region logic

    public fun getAll(func: (devices: List<OwnDevice?>?, err: ErrorResponse?) -> Unit) {
        try {
            // A null username or password throws here before any request is made; the catch below
            // turns that into an ErrorResponse callback.
            DeviceApiHolder.api.getDevices(username!!, password!!)
                    .enqueue(object : Callback<DevicesResponse> {
                        override fun onResponse(call: Call<DevicesResponse>, response: Response<DevicesResponse>) {
                            if (response.isSuccessful) {
                                val data = response.body()
                                val devices = data?.data
                                // A 2xx reply still counts as failure when the body is missing,
                                // carries an error or message, or has no device list.
                                if (data == null || data.error != null || data.errorMessage != null || devices == null) {
                                    func(null, ErrorResponse(data))
                                    return
                                }
                                func(devices.map { OwnDevice(it, true) }, null)
                            } else {
                                // Non-2xx replies reuse the failure path with the error body text
                                // as the Throwable message, so the caller sees one error shape.
                                onFailure(call, Throwable(response.errorBody()?.string()))
                            }
                        }

                        override fun onFailure(call: Call<DevicesResponse>, t: Throwable) {
                            func(null, ErrorResponse(t))
                        }
                    })
        } catch (e: Throwable) {
            e.printStackTrace()
            func(null,ErrorResponse(e))
        }
    }

    public fun own(device : OwnDevice?, callback: (Boolean?, Boolean?, ErrorResponse?) -> Unit) {
        // A null device returns without ever invoking the callback.
        if (device == null) return
        ownAll(listOf(device)) { data, err ->
            when {
                err != null -> {
                    callback(true, null, err)
                }
                data == null || data.isEmpty() -> {
                    callback(true, null, ErrorResponse("null response", -1))
                }
                data[0].error != null -> {
                    callback(true, null, data[0])
                }
                else -> {
                    // Success means the server echoed the device's MQTT username in data; e.g.
                    // data "dev7" for a device whose mqttUsername is "dev7" gives true, anything
                    // else gives false.
                    callback(true, data[0].data == device.mqttUsername, null)
                }
            }
        }
    }

    public fun ownAll(devices: List<OwnDevice>?, func: (data: List<OwnReleaseResponse>?, err: ErrorResponse?) -> Unit) {
        try {
            // Each device is sent as a {username, password} object built from its MQTT
            // credentials, while the account credentials authenticate the call itself.
            DeviceApiHolder.api.ownAll(username!!, password!!, JSONArray(
                    devices?.map {
                        JSONObject().apply {
                            put("username", it.mqttUsername)
                            put("password", it.mqttPassword)
                        }
                    }
            ))
                    .enqueue(object : Callback<List<OwnReleaseResponse>> {
                        override fun onResponse(call: Call<List<OwnReleaseResponse>>, response: Response<List<OwnReleaseResponse>>) {
                            if (response.isSuccessful) {
                                // The body is passed on as is and may be null; per-entry errors
                                // are left to the caller to check, as own does.
                                func(response.body(), null)
                            } else {
                                onFailure(call, Throwable(response.errorBody()?.string()))
                            }
                        }

                        override fun onFailure(call: Call<List<OwnReleaseResponse>>, t: Throwable) {
                            func(null, ErrorResponse(t))
                        }
                    })
        } catch (e: Throwable) {
            e.printStackTrace()
            func(null,ErrorResponse(e))
        }
    }

    public fun release(device : OwnDevice?, callback: (Boolean?, Boolean?, ErrorResponse?) -> Unit) {
        // Same flow as own, with false as the first callback value.
        if (device == null) return
        releaseAll(listOf(device)) { data, err ->
            when {
                err != null -> {
                    callback(false, null, err)
                }
                data == null || data.isEmpty() -> {
                    callback(false, null, ErrorResponse("null response", -1))
                }
                data[0].error != null -> {
                    callback(false, null, data[0])
                }
                else -> {
                    callback(false, data[0].data == device.mqttUsername, null)
                }
            }
        }
    }

    public fun releaseAll(devices: List<OwnDevice>?, func: (data: List<OwnReleaseResponse>?, err: ErrorResponse?) -> Unit) {
        try {
            // Same request shape and error handling as ownAll, sent to the release endpoint.
            DeviceApiHolder.api.releaseAll(username!!, password!!, JSONArray(
                    devices?.map {
                        JSONObject().apply {
                            put("username", it.mqttUsername)
                            put("password", it.mqttPassword)
                        }
                    }
            ))
                    .enqueue(object : Callback<List<OwnReleaseResponse>> {
                        override fun onResponse(call: Call<List<OwnReleaseResponse>>, response: Response<List<OwnReleaseResponse>>) {
                            if (response.isSuccessful) {
                                func(response.body(), null)
                            } else {
                                onFailure(call, Throwable(response.errorBody()?.string()))
                            }
                        }

                        override fun onFailure(call: Call<List<OwnReleaseResponse>>, t: Throwable) {
                            func(null, ErrorResponse(t))
                        }
                    })
        } catch (e: Throwable) {
            e.printStackTrace()
            func(null,ErrorResponse(e))
        }
    }
    //endregion
}
