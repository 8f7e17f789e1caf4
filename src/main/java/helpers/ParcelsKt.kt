package helpers

import android.os.Parcel

fun Parcel.writeBool(value: Boolean?) = writeByte(if (value == true) 1 else 0)

fun Parcel.readBool(): Boolean = readByte() != 0.toByte()

/** Writes the constant's name (null for none), which the reader turns back with valueOf. */
fun Parcel.writeEnum(value: Enum<*>?) = writeString(value?.name)
