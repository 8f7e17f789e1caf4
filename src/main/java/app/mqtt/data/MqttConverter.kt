package app.mqtt.data

import androidx.room.TypeConverter
import info.mqtt.android.service.QoS
import ka.l_2

class MqttConverter {

    @TypeConverter
    fun stringToPayload(value: String): l_2 {
        // Encoded with UTF-8, matching the decode in payloadToString.
        return l_2(value.toByteArray())
    }
    @TypeConverter
    fun payloadToString(value: l_2): String {
        return value.e().toString(Charsets.UTF_8)
    }

    @TypeConverter
    fun intToQos(value: Int): QoS {
        // The stored int is used as an ordinal, so an out-of-range value throws.
        return QoS.values()[value]
    }
    @TypeConverter
    fun qosToInt(value: QoS): Int {
        return value.value
    }

}
