/*
 * Retrofit calls to the device server; each one puts the username in the path and posts the
 * password as a form field, returning an unstarted Call.
 */
package app.remote

import com.google.gson.JsonObject
import com.brideto.data.remote.DevicesResponse
import com.brideto.data.remote.OwnReleaseResponse

import org.json.JSONArray

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

interface DeviceService {

    /**
     * The reply is parsed as a generic JsonObject, leaving field lookup to the caller.
     */
    @FormUrlEncoded
    @POST("/api/v1/{username}/token")
    fun getToken(
        @Path("username") username: String,
        @Field("password") password: String,
    ): Call<JsonObject>


    @FormUrlEncoded
    @POST("/api/v1/{username}/devices")
    fun getDevices(
        @Path("username") username: String,
        @Field("password") password: String,
    ): Call<DevicesResponse>


    /**
     * The JSONArray goes as a form field in its toString text form, since no converter here
     * handles it specially.
     */
    @FormUrlEncoded
    @POST("/api/v1/{username}/ownAll")
    fun ownAll(
        @Path("username") username: String,
        @Field("password") password: String,
        @Field("data") data: JSONArray,
    ): Call<List<OwnReleaseResponse>>

    @FormUrlEncoded
    @POST("/api/v1/{username}/releaseAll")
    fun releaseAll(
        @Path("username") username: String,
        @Field("password") password: String,
        @Field("data") data: JSONArray,
    ): Call<List<OwnReleaseResponse>>

}
