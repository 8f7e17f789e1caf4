/*
 * Carries a modem's id, ssid and pass, plus local flags, through Gson, Android Parcel and Java
 * serialization. Only id, ssid and pass are annotated for Gson, written to a Parcel or used in
 * equality and hashing.
 */
package com.brideto.data.local.db.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.json.JSONObject

@Keep
class Modem : Parcelable, Serializable {
    var isAdded = false
    var isAvailButAdded = false
    var enabled = true
    var ip = ""
    @Expose
    @SerializedName("id")
    var id = 0
    @Expose
    @SerializedName("ssid")
    var ssid: String? = null
    @Expose
    @SerializedName("pass")
    var pass: String? = null

    constructor() {}

    constructor(id: Int, ssid: String?, pass: String? = null) {
        this.id = id
        this.ssid = ssid
        this.pass = pass
    }

    constructor(ssid: String?, pass: String? = null) {
        this.ssid = ssid
        this.pass = pass
    }

    /**
     * Reads the values in the order writeToParcel writes them: id, ssid, pass. isAdded,
     * isAvailButAdded, enabled and ip are not carried and come back at their defaults.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        ssid = parcel.readString()
        pass = parcel.readString()
    }

    override fun describeContents() = 0

    /**
     * Equality depends only on id, ssid and pass.
     */
    override fun equals(other: Any?) = this === other ||
        (other is Modem && id == other.id && ssid == other.ssid && pass == other.pass)

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (ssid?.hashCode() ?: 0)
        result = 31 * result + (pass?.hashCode() ?: 0)
        return result
    }

    /**
     * The JSON holds id, ssid and pass, with four-space indentation.
     */
    override fun toString() = JSONObject().run {
        put("id", id)
        put("ssid", ssid)
        put("pass", pass)
        this.toString(4)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(ssid)
        writeString(pass)
    }

    class ModemCreator : Parcelable.Creator<Modem> {
        override fun createFromParcel(parcel: Parcel) = Modem(parcel)

        override fun newArray(size: Int) = arrayOfNulls<Modem>(size)
    }

    companion object {
        @JvmField
        val CREATOR = ModemCreator()
    }
}
