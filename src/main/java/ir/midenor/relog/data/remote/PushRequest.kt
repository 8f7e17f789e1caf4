/*
 * Gson body pairing a cid with Log entries; @Keep stops shrinking from removing or renaming the
 * class.
 */
package ir.midenor.relog.data.remote

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import ir.midenor.relog.data.local.db.Log

@Keep
data class PushRequest(
    @Expose @SerializedName("cid") var cid: Long?,
    @Expose @SerializedName("logs") var logs: List<Log>?
)
