/*
 * Builds and caches one Retrofit AppService per app-API base URL. Each read of api uses whatever
 * Hosts.appApiUrl holds at that moment, so a host change is followed while older clients stay in
 * the map. Async callbacks are posted through postToMain, and bodies parse with lenient Gson.
 */
package app.remote

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit

import app.net.Hosts
import java.util.Locale

import app.ui.postToMain
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AppApiHolder {

    /** One client per base URL, so a changed Hosts.appApiUrl is followed. */
    private val apis = HashMap<String, AppService>()

    private fun create(baseUrl: String): AppService = run {
        val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
        val gson = GsonBuilder().setLenient().create()
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .callbackExecutor(::postToMain)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(AppService::class.java)
    }

    val api: AppService
        /**
         * Synchronized so that concurrent first reads don't both build a client for the same URL.
         */
        @Synchronized get() = apis.getOrPut(Hosts.appApiUrl) { create(Hosts.appApiUrl) }

    /**
     * With a default locale language of "de", the path ends in /app/privacy/de.
     */
    val privacyUrl: String
        get() = "${Hosts.appApiUrl}/app/privacy/${Locale.getDefault().language}"
}
