package entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A retained MQTT message as app.mqtt.data.MessageDao reads and writes it: one row per topic.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val topic: String,
    val payload: String
)
