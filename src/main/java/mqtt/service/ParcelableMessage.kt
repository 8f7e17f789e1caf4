/*
 * Wraps an MqttMessage so it can be passed through an Android Parcel, adding a nullable topic. The
 * copy constructor takes the payload, QoS, retained flag and duplicate flag from an existing
 * message. writeToParcel and the Parcel constructor must keep the same field order: payload, QoS,
 * a two-element boolean array, then topic.
 */
package mqtt.service

import android.os.Parcel
import android.os.Parcelable
import org.eclipse.paho.client.mqttv3.MqttMessage

class ParcelableMessage : MqttMessage, Parcelable {

    var topic: String? = null

    /**
     * The topic is not copied here and stays null until it is set.
     */
    constructor(original: MqttMessage) : super(original.payload) {
        qos = original.qos
        isRetained = original.isRetained
        setDuplicate(original.isDuplicate)
    }

    constructor(parcel: Parcel) : super(parcel.createByteArray()) {
        qos = parcel.readInt()
        val booleans = parcel.createBooleanArray()!!
        // Index 0 holds isRetained and index 1 isDuplicate, in the order writeToParcel writes them.
        isRetained = booleans[0]
        setDuplicate(booleans[1])
        topic = parcel.readString()
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeByteArray(payload)
        parcel.writeInt(qos)
        parcel.writeBooleanArray(booleanArrayOf(isRetained, isDuplicate))
        parcel.writeString(topic)
    }

    /**
     * Named CREATOR so Android's Parcelable machinery can find it; newArray returns an all-null
     * array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<ParcelableMessage> {

        override fun createFromParcel(parcel: Parcel): ParcelableMessage {

            return ParcelableMessage(parcel)
        }

        override fun newArray(i: Int): Array<ParcelableMessage?> {

            return arrayOfNulls(i)
        }


    }
}
