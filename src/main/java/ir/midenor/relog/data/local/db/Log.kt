/*
 * Holds one log record with build, OS, level, tag and message fields, serialized by Gson under the
 * snake_case keys in the companion constants. Expose marks each field for Gson when Gson is set to
 * require it, and Keep guards the class against code shrinking. The empty constructor keeps the
 * defaults, and the full constructor sets every field except id.
 */
package ir.midenor.relog.data.local.db

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import relog.LogLevel

@Keep
open class Log {

    /**
     * No constructor sets id, so it stays 0 until it is assigned.
     */
    @Expose
    @SerializedName(paramId)
    var id: Int = 0

    @Expose
    @SerializedName(paramTimestamp)
    var timestamp: String? = ""

    /**
     * This defaults to true, so a record built empty counts as debug.
     */
    @Expose
    @SerializedName(paramDebug)
    var debug: Boolean? = true

    @Expose
    @SerializedName(paramVersionCode)
    var versionCode: Long? = 0

    @Expose
    @SerializedName(paramVersionName)
    var versionName: String? = ""

    @Expose
    @SerializedName(paramOsVersion)
    var osVersion: String? = ""

    @Expose
    @SerializedName(paramType)
    var type: LogLevel? = LogLevel.DEBUG

    @Expose
    @SerializedName(paramTag)
    var tag: String? = ""

    @Expose
    @SerializedName(paramMessage)
    var message: String? = ""

    /**
     * These are const values so that the SerializedName annotations above can use them.
     */
    companion object {
        const val paramId = "id"
        const val paramTimestamp = "timestamp"
        const val paramDebug = "debug"
        const val paramVersionCode = "version_code"
        const val paramVersionName = "version_name"
        const val paramOsVersion = "os_version"
        const val paramType = "type"
        const val paramTag = "tag"
        const val paramMessage = "message"
    }

    /**
     * This leaves every field at its default, for tools that build the object before filling it.
     */
    constructor()

    constructor(
        timestamp: String,
        debug: Boolean,
        versionCode: Long,
        versionName: String,
        osVersion: String,
        type: LogLevel,
        tag: String,
        message: String
    ) {
        this.timestamp = timestamp
        this.debug = debug
        this.versionCode = versionCode
        this.versionName = versionName
        this.osVersion = osVersion
        this.type = type
        this.tag = tag
        this.message = message
    }
}
