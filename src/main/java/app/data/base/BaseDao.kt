package app.data.base

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.RawQuery
import androidx.room.RoomDatabase
import androidx.room.Update
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Members every DAO shares for its table. The abstract ones are implemented by the generated DAO
 * classes (DeviceDaoImpl, GroupDao2, GroupDeviceDao2, ModemDao2); the lookups below build their SQL
 * from tableName and bind the values as parameters.
 */
abstract class BaseDao<T>(private val tableName: String, database: RoomDatabase?) {

    /**
     * Returns the new row id, or -1 when a row with the same key or unique ssid/name exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insert(obj: T): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertAll(list: List<T>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertReplace(obj: T): Long

    @Update
    abstract fun update(obj: T): Int

    @Delete
    abstract fun delete(obj: T): Int

    @Delete
    abstract fun deleteList(list: List<T>): Int

    @RawQuery
    protected abstract fun queryFirstInt(query: SupportSQLiteQuery): Int?

    @RawQuery
    protected abstract fun queryList(query: SupportSQLiteQuery): List<T>

    /**
     * Inserts the row, or updates the stored row with the same key when the insert is ignored.
     */
    fun upsert(obj: T) {
        if (insert(obj) == -1L) update(obj)
    }

    fun getAll(): List<T> = queryList(SimpleSQLiteQuery("SELECT * FROM `$tableName`"))

    fun findById(id: Int): T? =
        queryList(SimpleSQLiteQuery("SELECT * FROM `$tableName` WHERE id = ?", arrayOf(id))).firstOrNull()

    fun findAll(ids: List<Int>): List<T> =
        queryList(SimpleSQLiteQuery("SELECT * FROM `$tableName` WHERE id IN (${ids.joinToString { "?" }})", ids.toTypedArray()))
}
