package mqtt.service

import android.os.Parcel
import android.os.Parcelable

class ParcelableMessage : ka.l_2, Parcelable {

    var topic: String? = null

    /**
     * topic is not copied from the original and stays null until set.
     */
    constructor(original: ka.l_2) : super(original.e()) {
        l(original.f())
        m(original.h())
        i(original.g())
    }

    constructor(parcel: Parcel) : super(parcel.createByteArray()) {
        l(parcel.readInt())
        val booleans = parcel.createBooleanArray()!!
        // Index 0 holds h() and index 1 holds g(), in the order writeToParcel writes them.
        m(booleans[0])
        i(booleans[1])
        topic = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeByteArray(e())
        parcel.writeInt(f())
        // Field order must match the parcel constructor: payload bytes, int, then the two
        // booleans, then topic.
        parcel.writeBooleanArray(booleanArrayOf(h(), g()))
        parcel.writeString(topic)
    }

    companion object CREATOR : Parcelable.Creator<ParcelableMessage> {

        override fun createFromParcel(parcel: Parcel): ParcelableMessage {

            return ParcelableMessage(parcel)
        }

        override fun newArray(i: Int): Array<ParcelableMessage?> {

            return arrayOfNulls(i)
        }


    }
}
