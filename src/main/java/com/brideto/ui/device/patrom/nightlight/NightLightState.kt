/*
 * Holds a night light's settings as strings under Gson keys, and lets Android pass them between
 * components as a Parcelable. The write method and the Parcel constructor must use the same field
 * order, and CREATOR rebuilds each instance through that constructor. The color property turns the
 * three channel strings into one packed color int.
 */
package com.brideto.ui.device.patrom.nightlight

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class NightLightState(
    @Expose
    @SerializedName("POWER")
    var power: String? = null,
    @Expose
    @SerializedName("MODE")
    var mode: String? = null,
    @Expose
    @SerializedName("Speed")
    var speed: String? = null,
    @Expose
    @SerializedName("Brightness")
    var brightness: String? = null,
    @Expose
    @SerializedName("Red")
    var red: String? = null,
    @Expose
    @SerializedName("Green")
    var green: String? = null,
    @Expose
    @SerializedName("Blue")
    var blue: String? = null
) : Parcelable {

    /**
     * Fields are read in the same order writeToParcel writes them. A null that was written comes
     * back as an empty string, except for the color channels, which stay null.
     */
    constructor(parcel: Parcel) : this() {
        power = parcel.readString() ?: ""
        mode = parcel.readString() ?: ""
        speed = parcel.readString() ?: ""
        brightness = parcel.readString() ?: ""
        red = parcel.readString()
        green = parcel.readString()
        blue = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Parcel constructor reads the values back in exactly this order. A new field must go in
     * at the same position in both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(power)
        parcel.writeString(mode)
        parcel.writeString(speed)
        parcel.writeString(brightness)
        parcel.writeString(red)
        parcel.writeString(green)
        parcel.writeString(blue)
    }

    val color: Int
        get() {
            // Each channel is parsed as a decimal integer, and a missing channel counts as 0. A
            // string that is not a number makes parseInt throw. For example, red "255", green
            // "128" and blue null give Color.rgb(255, 128, 0).
            val red = red?.let{Integer.parseInt(it)} ?: 0
            val green = green?.let{Integer.parseInt(it)} ?: 0
            val blue = blue?.let{Integer.parseInt(it)} ?: 0

            return Color.rgb(red,green,blue)
        }

    companion object CREATOR: Parcelable.Creator<NightLightState> {
        override fun createFromParcel(parcel: Parcel): NightLightState {
            return NightLightState(parcel)
        }

        override fun newArray(size: Int): Array<NightLightState?> {
            return arrayOfNulls(size)
        }

        /**
         * Builds a new instance on each read, so a caller can change it without affecting later
         * reads. All three channels at "255" make the color white.
         */
        val defaultState: NightLightState
            get() = NightLightState("1", "1", "100", "100", "255", "255", "255")
    }


}
