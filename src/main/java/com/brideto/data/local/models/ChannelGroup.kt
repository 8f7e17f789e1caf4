/*
 * Models a channel group that Gson can read by field name and that Android can pass as a
 * Parcelable. Instances sort by id.
 */
package com.brideto.data.local.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class ChannelGroup(
    @SerializedName("id") @Expose var id: Int,
    @SerializedName("name") @Expose var name: String = "",
    @SerializedName("icon") @Expose var icon: String = "",
    @SerializedName("order") @Expose var order: Int = 0
) : Comparable<ChannelGroup>, Parcelable {

    /**
     * Reads the values in the order writeToParcel writes them. A null string becomes "", which
     * matches the non-null defaults.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(icon)
        dest.writeInt(order)
    }

    /**
     * Only id decides the ordering, so groups with ids 3 and 7 sort 3 first whatever their order
     * values are.
     */
    override fun compareTo(other: ChannelGroup): Int {
        return id.compareTo(other.id)
    }

    companion object CREATOR : Parcelable.Creator<ChannelGroup> {

        override fun createFromParcel(parcel: Parcel): ChannelGroup {
            return ChannelGroup(parcel)
        }

        override fun newArray(size: Int): Array<ChannelGroup?> {
            return arrayOfNulls(size)
        }
    }
}
