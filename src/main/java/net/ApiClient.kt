package net

import android.app.Activity
import android.content.Context
import app.remote.AppApiHolder
import app.ui.getLocale
import com.brideto.data.local.db.models.Device
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The install's hello to the vendor's app API (Hello.php): app version, platform, language and
 * the devices it has.
 */
class ApiClient {
    private val body = JsonObject()

    companion object {
        /** The support line the about menu dials; the sources name no number. */
        var phone = ""

        fun supportPhone(): String = phone
    }

    fun prepare() {
        body.addProperty("versionCode", 141)
        body.addProperty("platform", "android")
    }

    fun attach(activity: Activity) {
        body.addProperty("language", activity.resources.getLocale().language)
    }

    fun register(context: Context, devices: List<Device>?) {
        body.add("devices", JsonArray().apply { devices?.forEach { add(it.ssid) } })
        AppApiHolder.api.sendHello(body).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {}

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) = t.printStackTrace()
        })
    }
}
