package converters

import androidx.room.TypeConverter
import app.connection2.Protocol
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import com.google.gson.Gson

/**
 * Room type converters of the Device columns, called by the generated DAO classes. The arrays are
 * stored as JSON text, the enums by name, which is what the column defaults of the migrations
 * hold ('B_PATROM', '[]', '[""]', 'UNKNOWN').
 */
class DeviceTypeConverter {
    @TypeConverter
    fun toDbValue(type: DeviceType?): String? = type?.name

    /**
     * A name that is no longer a DeviceType, such as 'UNKNOWN', reads back as null.
     */
    @TypeConverter
    fun fromDbValue(value: String?): DeviceType? = DeviceType.values().firstOrNull { it.name == value }
}

class ChannelsConverter {
    @TypeConverter
    fun toDbValue(channels: Array<Channel>?): String? =
        channels?.let { "[${it.joinToString { channel -> channel.toJson().toString() }}]" }

    @TypeConverter
    fun fromDbValue(value: String?): Array<Channel>? = value?.let { Gson().fromJson(it, Array<Channel>::class.java) }
}

class FlagsConverter {
    @TypeConverter
    fun toDbValue(flags: Array<Int>?): String? = flags?.let { Gson().toJson(it) }

    @TypeConverter
    fun fromDbValue(value: String?): Array<Int>? = value?.let { Gson().fromJson(it, Array<Int>::class.java) }
}

class ModemsIdConverter {
    @TypeConverter
    fun toDbValue(modemsId: Array<Int>?): String? = modemsId?.let { Gson().toJson(it) }

    @TypeConverter
    fun fromDbValue(value: String?): Array<Int>? = value?.let { Gson().fromJson(it, Array<Int>::class.java) }
}

class ConnTypeConverter {
    @TypeConverter
    fun toDbValue(protocol: Protocol?): String? = protocol?.name

    @TypeConverter
    fun fromDbValue(value: String?): Protocol = Protocol.values().firstOrNull { it.name == value } ?: Protocol.UNKNOWN
}

class StateConverter {
    @TypeConverter
    fun toDbValue(state: Array<String?>?): String? = state?.let { Gson().toJson(it) }

    @TypeConverter
    fun fromDbValue(value: String?): Array<String?> =
        value?.let { Gson().fromJson(it, Array<String?>::class.java) } ?: arrayOf("")
}
