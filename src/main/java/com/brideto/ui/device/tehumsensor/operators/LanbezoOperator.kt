/*
 * Describes a rule tied to a sensor measure, with on and off thresholds, a destination and a
 * channel. Gson reads and writes it, and Android passes it between components as a Parcelable. The
 * Parcel constructor reads the seven fields in the order writeToParcel writes them, and CREATOR
 * rebuilds each instance through it. The attached Device is left out of both Gson and the parcel,
 * so it comes back null after either round trip.
 */
package com.brideto.ui.device.tehumsensor.operators

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.brideto.data.local.db.models.Device
import app.device.tehumsensor.SensorMeasure

@Keep
data class LanbezoOperator (
    @Expose
    @SerializedName("id")
    var id : Int = -1,
    @Expose
    @SerializedName("owner")
    var owner : String = "android",
    @Expose
    @SerializedName("type") // SensorMeasure.ordinal (e.g. TEMPERATURE.ordinal)
    var type: Int = SensorMeasure.TEMPERATURE.ordinal,
    @Expose
    @SerializedName("destination")
    var destination: String = "",
    @Expose
    @SerializedName("channel")
    var channel: Int = -1,
    @Expose
    @SerializedName("on")
    var on: Int = 30,
    @Expose
    @SerializedName("off")
    var off: Int = 26
) : Comparable<LanbezoOperator>, Parcelable {

    /**
     * A null string read from the parcel becomes an empty string. The ints are read back from the
     * same positions the write method uses.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    @Transient
    var dev : Device? = null // transient to exclude from GSON

    val typeEnum: SensorMeasure
        get() = try {
            // A type outside the SensorMeasure range, such as the unset value -1, throws when
            // indexed and is caught, so readers get TEMPERATURE.
            SensorMeasure.values()[type]
        } catch (t: Throwable) {
            SensorMeasure.TEMPERATURE // fall back on an invalid value and prevent crash
        }

    /**
     * True only when destination exactly equals the private NOTIFICATION constant.
     * notificationDestination exposes that same string so callers can set it.
     */
    val isNotification: Boolean
        get() = destination == NOTIFICATION

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must match the Parcel constructor, field for field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(owner)
        parcel.writeInt(type)
        parcel.writeString(destination)
        parcel.writeInt(channel)
        parcel.writeInt(on)
        parcel.writeInt(off)
    }

    /**
     * Compares id first and moves to the next field only on a tie. So an operator with id 1 sorts
     * before one with id 2, whatever their thresholds are. dev is never compared.
     */
    override fun compareTo(other: LanbezoOperator): Int {
        return compareValuesBy(this, other,
                { it.id }, { it.owner }, { it.type }, { it.destination }, { it.channel }, { it.on }, { it.off })
    }

    companion object CREATOR: Parcelable.Creator<LanbezoOperator> {
        private const val NOTIFICATION = "NOTIFICATION"

        override fun createFromParcel(parcel: Parcel): LanbezoOperator {
            return LanbezoOperator(parcel)
        }

        override fun newArray(size: Int): Array<LanbezoOperator?> {
            return arrayOfNulls(size)
        }


        val notificationDestination : String
            get() = NOTIFICATION
    }
}
