/*
 * Holds one period's temperature, humidity and light statistics in a form that Gson can map
 * through the SerializedName and Expose keys and that Android can pass between components as a
 * Parcelable. Each series is a nested Bundle made of a total plus value and timestamp arrays. The
 * parcel format depends on order: first the period, then temperature, humidity and light, and
 * within each Bundle an int, a float array and a long array. getBundle selects one series by
 * measure type.
 */
package com.brideto.ui.device.tehumsensor.statistics

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import app.device.tehumsensor.SensorMeasure
import helpers.writeEnum
import ui.chart.LanbezoStatisticsFragment

@Keep
data class LanbezoStatistic (

    @SerializedName("date")
    @Expose
    var date: LanbezoStatisticsFragment.Period = LanbezoStatisticsFragment.Period.TODAY,
    @SerializedName("temperature")
    @Expose
    var temperature: Bundle? = null,
    @SerializedName("humidity")
    @Expose
    var humidity: Bundle? = null,
    @SerializedName("light")
    @Expose
    var light: Bundle? = null
) : Parcelable {

    /**
     * Reads the fields in the same order writeToParcel writes them. The period comes back from a
     * string through valueOf, so that string must exactly match a Period constant name.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()?.let { LanbezoStatisticsFragment.Period.valueOf(it) }!!,
        parcel.readParcelable(Bundle::class.java.classLoader),
        parcel.readParcelable(Bundle::class.java.classLoader),
        parcel.readParcelable(Bundle::class.java.classLoader)
    )

    /**
     * This when has no else branch, so it must cover every SensorMeasure value. Adding a measure
     * means adding a field and a branch here. The result stays nullable, like the fields.
     */
    fun getBundle(type: SensorMeasure) =
        when (type) {
            SensorMeasure.TEMPERATURE -> temperature
            SensorMeasure.HUMIDITY -> humidity
            SensorMeasure.LIGHT -> light
        }

    override fun describeContents() = 0

    /**
     * writeParcelable stores null bundles as a null marker, which readParcelable in the parcel
     * constructor turns back into null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeEnum(date)
        dest.writeParcelable(temperature, flags)
        dest.writeParcelable(humidity, flags)
        dest.writeParcelable(light, flags)
    }

    class LanbezoStatisticCreator : Parcelable.Creator<LanbezoStatistic> {
        override fun createFromParcel(parcel: Parcel) =
            LanbezoStatistic(parcel)

        override fun newArray(size: Int) = arrayOfNulls<LanbezoStatistic>(size)
    }

    companion object {
        @JvmField
        val CREATOR = LanbezoStatisticCreator()
    }

    @Keep
    data class Bundle (
        @SerializedName("total")
        @Expose
        var total: Int = 0,
        @SerializedName("values")
        @Expose
        var values: Array<Float> = emptyArray(),
        @SerializedName("timestamps")
        @Expose
        var timestamps: Array<Long> = emptyArray()
    ) : Parcelable {

        /**
         * writeToParcel never writes null arrays, so the !! calls hold for parcels that this class
         * produced. The primitive arrays are boxed back into Array<Float> and Array<Long>.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.createFloatArray()!!.toTypedArray(),
            parcel.createLongArray()!!.toTypedArray()
        )

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(total)
            parcel.writeFloatArray(values.toFloatArray())
            parcel.writeLongArray(timestamps.toLongArray())
        }

        class BundleCreator : Parcelable.Creator<Bundle> {
            override fun createFromParcel(parcel: Parcel) =
                Bundle(parcel)

            override fun newArray(size: Int) = arrayOfNulls<Bundle>(size)
        }

        companion object {
            @JvmField val CREATOR = BundleCreator()
        }

        /**
         * This overrides data-class equality, which would compare the arrays by reference. With
         * contentEquals, Bundle(1, arrayOf(2f), arrayOf(3L)) equals a separately built Bundle with
         * the same numbers.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Bundle

            if (total != other.total) return false
            if (!values.contentEquals(other.values)) return false
            if (!timestamps.contentEquals(other.timestamps)) return false

            return true
        }

        /**
         * Hashes the array contents with the usual 31 multiplier so that objects which are equal
         * under equals also get equal hashes.
         */
        override fun hashCode(): Int {
            var result = total
            result = 31 * result + values.contentHashCode()
            result = 31 * result + timestamps.contentHashCode()
            return result
        }
    }
}
