/*
 * Holds an update descriptor read by Gson, with a force flag and one Source per distribution
 * channel, and picks which channels to offer. sources() keeps each channel whose versionCode is
 * above 141 and tags it with its channel name. It returns all of those when force is set, and
 * otherwise drops versions that AppPrefs reports as ignored.
 */
package com.brideto.ui.app_update

import android.content.Context
import androidx.annotation.Keep
import app.connection.AppPrefs
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class UpdateApp(
        @Expose @SerializedName("force") var force: Boolean,
        @Expose @SerializedName("googlePlay") var googlePlay: Source,
        @Expose @SerializedName("cafeBazaar") var cafeBazaar: Source,
        @Expose @SerializedName("myket") var myket: Source,
        @Expose @SerializedName("direct") var direct: Source
) {
    fun sources(context: Context): List<Source> {
        val allSources = ArrayList<Source>()
        var forceUpdate = false
        // Each channel is checked on its own against the same threshold, so the list keeps the
        // order googlePlay, cafeBazaar, myket, direct.
        if (googlePlay.versionCode > 141) {
            forceUpdate = true
            googlePlay.source = "googlePlay"
            allSources.add(googlePlay)
        }
        if (cafeBazaar.versionCode > 141) {
            forceUpdate = true
            cafeBazaar.source = "cafeBazaar"
            allSources.add(cafeBazaar)
        }
        if (myket.versionCode > 141) {
            forceUpdate = true
            myket.source = "myket"
            allSources.add(myket)
        }
        if (direct.versionCode > 141) {
            forceUpdate = true
            direct.source = "direct"
            allSources.add(direct)
        }
        // forceUpdate is true whenever any channel passed the threshold, whatever force says.
        if (!forceUpdate) return emptyList()
        if (force) return allSources
        val sources = ArrayList<Source>()
        // Example: with force false, googlePlay at 150 and direct at 140, only googlePlay is
        // gathered, and the result is empty if 150 is ignored.
        allSources.forEach { if (!AppPrefs.get(context).isIgnoredAppUpdate(it.versionCode)) sources.add(it) }
        return sources
    }
    /**
     * source is not a JSON field; sources() writes the channel name into it.
     */
    data class Source(
            @Expose @SerializedName("versionCode") val versionCode: Long,
            @Expose @SerializedName("versionName") val versionName: String,
            @Expose @SerializedName("message") val message: String,
            @Expose @SerializedName("link") val link: String,
            @Expose @SerializedName("icon") val icon: String,
            var source: String
    )
}
