package app.data.group

import androidx.room.Dao
import androidx.room.Query
import app.data.base.BaseDao
import com.brideto.App
import com.brideto.data.local.db.models.Modem

@Dao
abstract class ModemDao : BaseDao<Modem>("Modem", App.database) {

    /**
     * The name argument is compared with ssid; null when no modem matches.
     */
    @Query("select * from Modem where ssid = :name")
    abstract fun findByName(name: String?): Modem?
}
