/*
 * Room data-access object for GroupDevice rows, which link devices to groups.
 */
package app.data.group

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import app.data.base.BaseDao
import com.brideto.App
import com.brideto.data.local.db.models.GroupDevice

@Dao
abstract class GroupDeviceDao: BaseDao<GroupDevice>("GroupDevice", App.database) {

    @Query("select * from GroupDevice where groupId = :groupId")
    abstract fun observeByGroup(groupId: Int): LiveData<List<GroupDevice>>

    /**
     * Because ids is a single Int, the in list holds one value. The result is that deviceId if it
     * is in the group, otherwise null.
     */
    @Query("select deviceId from GroupDevice where groupId = :groupId and deviceId in (:ids) limit 1")
    abstract fun findDeviceIdInGroup(groupId: Int, ids: Int): Int?
}
