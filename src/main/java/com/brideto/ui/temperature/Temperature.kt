/*
 * Holds one temperature entry read by Gson and passed between Android components as a Parcelable,
 * sorted by degree.
 */
package com.brideto.ui.temperature

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class Temperature(
    @SerializedName("id") @Expose var id: Int,
    @SerializedName("power") @Expose val power: Int,
    @SerializedName("pump") @Expose val pump: Int = 0,
    @SerializedName("speed") @Expose val speed: Int,
    @SerializedName("degree") @Expose val degree: Int,
) : Comparable<Temperature>, Parcelable {
    /**
     * Reads the five ints in the same order writeToParcel writes them. Changing one order without
     * the other would put values into the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(power)
        parcel.writeInt(pump)
        parcel.writeInt(speed)
        parcel.writeInt(degree)

    }

    /**
     * Orders by degree alone, so two entries with equal degree compare as 0 even when equals,
     * which checks every field, is false.
     */
    override fun compareTo(other: Temperature): Int = this.degree.compareTo(other.degree)

    companion object CREATOR : Parcelable.Creator<Temperature> {
        override fun createFromParcel(parcel: Parcel): Temperature {
            return Temperature(parcel)
        }

        override fun newArray(size: Int): Array<Temperature?> {
            return arrayOfNulls(size)
        }
    }
}
