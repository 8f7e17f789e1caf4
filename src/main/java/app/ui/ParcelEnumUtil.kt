package app.ui

import android.os.Parcel
import helpers.readBool
import helpers.writeBool
import helpers.writeEnum

object ParcelEnumUtil {
    fun writeBoolean(parcel: Parcel, value: Boolean?) = parcel.writeBool(value)

    fun readBoolean(parcel: Parcel): Boolean = parcel.readBool()

    /** Writes the constant's name, which the reader turns back with valueOf. */
    fun writeEnum(parcel: Parcel, value: Enum<*>?) = parcel.writeEnum(value)
}
