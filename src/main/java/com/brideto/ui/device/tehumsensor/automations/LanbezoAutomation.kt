/*
 * Holds one sensor-triggered automation rule that Gson serializes through its exposed fields and
 * that Android passes between components as a Parcelable. The Parcel constructor reads the ten
 * constructor fields back in the exact order writeToParcel writes them, so the two must change
 * together. The transient dev field is skipped by Gson and never written to the parcel, so it
 * comes back null after either round trip. Instances are ordered by every serialized field in
 * declaration order.
 */
package com.brideto.ui.device.tehumsensor.automations

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.ActionCode
import com.brideto.data.local.models.DeviceModel
import com.brideto.utils.deviceTypeName

@Keep
data class LanbezoAutomation(
    @SerializedName("id")
    @Expose
    var id: Int = -1,

    @SerializedName("owner")
    @Expose
    var owner: String = "android",

    @SerializedName("type")
    @Expose
    var type: Int = SensorType.TEMPERATURE.ordinal,

    //Destination device, or NOTIFICATION
    @SerializedName("destination")
    @Expose
    var destination: String = "",

    @SerializedName("channel")
    @Expose
    var channel: Int = -1,

    @SerializedName("channelType")
    @Expose
    var channelType: Int = 0,

    @SerializedName("on")
    @Expose
    var on: Int = 30,

    @SerializedName("off")
    @Expose
    var off: Int = 26,

    @SerializedName("action")
    @Expose
    var action: Int = ActionCode.OFF.code,

    @SerializedName("panelTemperature")
    @Expose
    var panelTemperature: Int = 24
) : Comparable<LanbezoAutomation>, Parcelable {

    @Transient
    var dev: Device? = null

    /**
     * Reads in writeToParcel's order; a null string comes back as an empty string rather than
     * null.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString()?: "",
        source.readInt(),
        source.readString()?: "",
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readInt()
    )

    fun getTypeEnum(): SensorType {
        return try {
            // A type outside the enum's range, such as the default -1 style values or one past the
            // last constant, throws and is mapped to TEMPERATURE.
            SensorType.values()[type]
        } catch (e: Throwable) {
            SensorType.TEMPERATURE
        }
    }

    /**
     * Whether destination device is a Control center
     */
    fun isControlCenter(): Boolean {
        // True only when the type name derived from destination equals the PSH200 model's type
        // name.
        return deviceTypeName(destination) == DeviceModel.PSH200.typeName
    }

    fun isNotification(): Boolean {
        // Exact, case-sensitive match against the NOTIFICATION marker rather than a device
        // identifier.
        return destination == notificationType()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(owner)
        dest.writeInt(type)
        dest.writeString(destination)
        dest.writeInt(channel)
        dest.writeInt(channelType)
        dest.writeInt(on)
        dest.writeInt(off)
        dest.writeInt(action)
        dest.writeInt(panelTemperature)
    }

    companion object CREATOR : Parcelable.Creator<LanbezoAutomation> {
        private const val NOTIFICATION = "NOTIFICATION"

        override fun createFromParcel(source: Parcel): LanbezoAutomation {
            return LanbezoAutomation(source)
        }

        override fun newArray(size: Int): Array<LanbezoAutomation?> {
            return arrayOfNulls(size)
        }

        fun notificationType(): String {
            return NOTIFICATION
        }
    }

    override fun compareTo(other: LanbezoAutomation): Int {
        // Compares field by field and stops at the first difference, so two rules with equal id
        // and owner are ordered by type.
        return compareValuesBy(this, other,
                { it.id }, { it.owner }, { it.type }, { it.destination }, { it.channel },
                { it.channelType }, { it.on }, { it.off }, { it.action }, { it.panelTemperature })
    }
}
