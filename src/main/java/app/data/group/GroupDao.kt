/*
 * Room data-access object for Group, with reads over GroupJoinDevices and a membership count over
 * GroupDevice.
 */
package app.data.group

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import app.data.base.BaseDao
import com.brideto.App
import com.brideto.data.local.db.models.Group
import com.brideto.data.local.db.models.GroupJoinDevices

@Dao
abstract class GroupDao: BaseDao<Group>("Group", App.database) {

    /**
     * Room re-emits the full list whenever the underlying tables change.
     */
    @Query("select * from GroupJoinDevices")
    abstract fun observeGroupMembers(): LiveData<List<GroupJoinDevices>>

    /**
     * Group is an SQL keyword, so the table name must be backquoted.
     */
    @Query("select count(id) from `Group`")
    abstract fun countGroups(): Int

    /**
     * Room returns the first matching row, or null if there is none.
     */
    @Query("select * from GroupJoinDevices where groupId = :groupId")
    abstract suspend fun findMember(groupId: Int): GroupJoinDevices?

    @Query("select count(id) from GroupDevice where groupId = :groupId and deviceId in (:deviceId)")
    abstract suspend fun countMembers(groupId: Int, deviceId: Int): Int
}
