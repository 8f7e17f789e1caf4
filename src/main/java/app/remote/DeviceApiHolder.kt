/*
 * Lazily builds a single Retrofit DeviceService over HTTPS to the host from ConnectionChecker,
 * with callbacks posted via postToMain.
 */
package app.remote

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit

import app.net.ConnectionChecker

import app.ui.postToMain
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DeviceApiHolder {

    private val apiLazy = lazy {
        val httpClient = OkHttpClient.Builder()
            .readTimeout(7, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(7, TimeUnit.SECONDS)
            .build()
        val gson = GsonBuilder().setLenient().create()
        // Read once at first access; a later host change is not picked up because the lazy value
        // is kept.
        val host = ConnectionChecker.host()
        Retrofit.Builder()
            .baseUrl("https://${host}")
            .client(httpClient)
            .callbackExecutor(::postToMain)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(DeviceService::class.java)
    }

    /**
     * The first read triggers the build, and lazy's default lock makes that happen once.
     */
    val api: DeviceService
        get() = apiLazy.value
}
