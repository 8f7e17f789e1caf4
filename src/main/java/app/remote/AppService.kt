/*
 * Retrofit declarations for the app API; each method returns an unstarted Call that the caller
 * must execute or enqueue.
 */
package app.remote

import com.google.gson.JsonObject
import com.brideto.ui.app_update.UpdateApp

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface AppService {

    /**
     * Streaming leaves the body unbuffered, so the caller must read and close it; an absolute URL
     * passed here replaces the base URL.
     */
    @Streaming
    @GET
    fun fetchUrl(@Url url: String): Call<ResponseBody>

    /**
     * Sent as form fields; platform defaults to "android" when callers pass only the version code.
     */
    @FormUrlEncoded
    @POST("/app/api/v5/CheckAppUpdate.php")
    fun checkAppUpdate(
        @Field("appVersionCode") appVersionCode: Int,
        @Field("platform") platform: String = "android"
    ): Call<UpdateApp>

    @GET("/app/api/v5/CheckDeviceUpgrade.php")
    fun checkDeviceUpgrade(
        @Query("model") deviceName: String,
        @Query("serialNum") dvcSerialNumber: String,
        @Query("version") version: String
    ): Call<ResponseBody>

    /**
     * The Gson converter serializes the JSON object as the raw request body.
     */
    @POST("/app/api/v5/Hello.php")
    fun sendHello(
        @Body body: JsonObject
    ): Call<ResponseBody>

    @GET("/app/api/v5/RequestFirmware.php")
    fun requestFirmware(
        @Query("serialNumber") dvcSerialHex: String,
        @Query("version") version: String
    ): Call<ResponseBody>

}
