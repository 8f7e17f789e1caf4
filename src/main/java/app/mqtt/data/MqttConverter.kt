/*
 * Room type converters store an MqttMessage as the UTF-8 text of its payload and store QoS as an
 * integer.
 */
package app.mqtt.data

import androidx.room.TypeConverter
import info.mqtt.android.service.QoS
import org.eclipse.paho.client.mqttv3.MqttMessage

class MqttConverter {

    @TypeConverter
    fun stringToPayload(value: String): MqttMessage {
        // Only the payload bytes are stored, so the other fields of a message read back keep their
        // constructor defaults.
        return MqttMessage(value.toByteArray())
    }
    @TypeConverter
    fun payloadToString(value: MqttMessage): String {
        return value.payload.toString(Charsets.UTF_8)
    }

    @TypeConverter
    fun intToQos(value: Int): QoS {
        // Looks the constant up by its position in values(); a number outside that range throws.
        return QoS.values()[value]
    }
    @TypeConverter
    fun qosToInt(value: QoS): Int {
        return value.value
    }

}
