/*
 * Room data-access object for the Device table, built on BaseDao with the table name and
 * App.database. It offers observed, suspending and blocking reads, deletes by type and demo state,
 * a lookup by connection address, and a count of TimeData rows for one device.
 */
package app.data.group

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import app.data.base.BaseDao
import app.ui.Clock
import com.brideto.App
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType

@Dao
abstract class DeviceDao : BaseDao<Device>("Device", App.database) {

    /**
     * Room re-emits this LiveData when the Device table changes; rows are grouped by parentId,
     * then sorted by position.
     */
    @Query("select * from Device order by parentId, position asc")
    abstract fun observeDevices(): LiveData<List<Device>>

    /**
     * Has no order by, so the row order is not fixed.
     */
    @Query(" select * from Device ")
    abstract suspend fun loadDevices(): List<@JvmSuppressWildcards Device>

    /**
     * The query runs and blocks on every read of this property, with the same order as
     * observeDevices.
     */
    @get:Query("select * from Device order by parentId, position asc")
    abstract val devices: List<Device>

    @Query("delete from Device")
    abstract fun deleteAll()

    @Query("delete from Device where deviceType = :type")
    abstract fun deleteByType(type: DeviceType)

    @Query("delete from Device where deviceType in (:types)")
    abstract fun deleteByTypes(types: Array<DeviceType>)

    /**
     * The default time is read from Clock.now() on each call, so calling with no argument removes
     * every demo device whose lastSeen is earlier than the current clock value.
     */
    @Query("delete from Device where isDemo = 1 and lastSeen < :time")
    abstract fun deleteOldDemos(time: Long = Clock.now())

    @Query("delete from Device where isDemo = 1")
    abstract fun deleteDemos()

    /**
     * If several devices share connIp, limit 1 returns only one of them. A null ip matches no row,
     * because SQL "= null" is never true.
     */
    @Query("select * from Device where connIp = :ip limit 1")
    abstract fun findByIp(ip: String?): Device?

    @Query("select count(td.id) from TimeData td inner join timeSets ts on td.tsId = ts.id where ts.deviceId = :deviceId and td.value = :status")
    abstract fun countDevices(deviceId: Int, status: Int): Int

    companion object {
    }
}
