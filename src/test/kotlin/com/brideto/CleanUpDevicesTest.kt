/*
 * Checks CleanUpDevices against a real Room database that has three device rows of different ages.
 * The test builds the database with the app's migrations and stores it in App.database through
 * reflection, since CleanUpDevices reaches it there. It runs the clean-up synchronously on the
 * test thread, then compares the remaining names. App.database is cleared before the database is
 * closed after each test.
 */
package com.brideto

import androidx.room.Room
import com.brideto.data.local.db.DB
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.DeviceType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CleanUpDevicesTest {
    /**
     * Room creates this database with the test instance. allowMainThreadQueries lets the DAO calls
     * below run on the JUnit thread.
     */
    private val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), DB::class.java, "DB")
        .allowMainThreadQueries().addMigrations(*DB.migrations).build()

    /** App.database has a private setter: only App.onCreate sets it. */
    private fun setAppDatabase(value: DB?) =
        App::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, value)

    /**
     * The static field is cleared first, so no code still holding App.database reaches a closed
     * database.
     */
    @After
    fun close() {
        setAppDatabase(null)
        db.close()
    }

    /**
     * Builds a device whose ssid is made from its type's typeName and the given serial. createdTs
     * is the age that the clean-up reads.
     */
    private fun device(name: String, serial: String, type: DeviceType, mac: String, createdTs: Long) = Device().apply {
        this.name = name
        ssid = "\u00A0ACME(${type.typeName})$serial"
        this.type = type
        this.mac = mac
        channels = arrayOf()
        this.createdTs = createdTs
    }

    @Test
    fun demoDevicesOlderThanFiveDaysAreDeletedAndTheOthersKept() {
        // A day is 86,400,000 ms. The rows are 6, 1 and 30 days old, measured from now.
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        db.deviceDao.insertAll(
            listOf(
                device("Socket Demo", "00000007", DeviceType.SOCKET_CH_2, "00:00:00:00:00:00", now - 6 * day),
                device("Patrom Demo", "00000001", DeviceType.B_PATROM, "00:00:00:00:00:00", now - day),
                device("Hall", "31415926", DeviceType.TERMINAL_CH_1, "A4:CF:12:00:00:01", now - 30 * day),
            )
        )
        // The database is set only after the inserts, so the clean-up sees all three rows.
        setAppDatabase(db)

        CleanUpDevices()

        // Only "Socket Demo" (6 days old) is gone. "Hall" is older still but differs from the demo
        // rows in name, serial and mac. Because the test expects it kept, age alone does not
        // decide. The remaining list keeps the insert order.
        assertEquals(listOf("Patrom Demo", "Hall"), db.deviceDao.devices.map { it.name })
    }
}
