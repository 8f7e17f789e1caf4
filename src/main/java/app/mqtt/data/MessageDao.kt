/*
 * A Room DAO over the messages table, keyed by topic: it reads all rows for a topic, inserts while
 * replacing a conflicting row, overwrites payloads, and deletes. Insert returns the new rowId, and
 * update and delete return the number of affected rows.
 */
package app.mqtt.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entity.MessageEntity

@Dao
interface MessageDao {

    @Query("SELECT * FROM messages WHERE messages.topic = :topic")
    fun findByTopic(topic: String): List<MessageEntity>

    /**
     * On conflict REPLACE removes the existing row and inserts this one, so the row gets a new
     * rowId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(message: MessageEntity): Long

    @Query("UPDATE messages SET payload=:payload WHERE topic=:topic")
    fun updateTopicPayload(topic: String, payload: String): Int

    @Query("DELETE FROM messages WHERE topic=:topic")
    fun deleteByTopic(topic: String):Int

}
