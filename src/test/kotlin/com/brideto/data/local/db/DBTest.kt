/*
 * Checks the Room database DB as the app builds it, covering device storage, lookups and the
 * migrations from older schema versions. Each test opens a database through open(), which waits
 * out the app's background clean-up thread. It then builds the database with DB.migrations and
 * publishes it in App.database, because the models read it there. close() clears App.database and
 * closes whichever database the test opened. The migration tests first write a raw SQLite file
 * with createVersion20Tables, set its user version, and let Room upgrade it on open.
 */
package com.brideto.data.local.db

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import app.connection2.Protocol
import com.brideto.App
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.db.models.Group
import com.brideto.data.local.db.models.GroupDevice
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType
import com.brideto.data.local.models.SwitchMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DBTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Nullable because a test can fail before open() runs. close() then has nothing to close.
     */
    private var db: DB? = null

    /** App.database has a private setter: only App.onCreate sets it. */
    private fun setAppDatabase(value: DB?) =
        App::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, value)

    /**
     * Built as App builds it; the models reach it through App.database. App.onCreate's clean-up
     * (CleanUpDevices, on a background thread) reads App.database too: it is let finish first.
     */
    private fun open(name: String = "DB"): DB {
        // its thread is unnamed; one that has not begun running yet has no frames
        Thread.getAllStackTraces().filter { (thread, trace) -> thread.name.startsWith("Thread-") && (trace.isEmpty() || trace.any { it.className == "com.brideto.CleanUpDevices" }) }
            .keys.forEach { it.join(10_000) }
        // Room runs the migrations from the file's stored version up to the current one. Without a
        // path between those versions, the open would fail, since the builder sets no destructive
        // fallback.
        return Room.databaseBuilder(context, DB::class.java, name).allowMainThreadQueries().addMigrations(*DB.migrations).build()
            .also { db = it; setAppDatabase(it) }
    }

    /**
     * App.database is cleared before the close, so nothing left running uses a closed database.
     */
    @After
    fun close() {
        setAppDatabase(null)
        db?.close()
    }

    @Test
    fun aStoredDeviceIsFoundBySsidAndByIdWithItsChannelsModemsAndGroup() {
        val db = open()
        val dao = db.deviceDao
        // The fields cover the converter-backed columns: arrays of channels, flags and nullable
        // state, plus the enums type and connType. The read-back below compares each of them.
        val device = Device().apply {
            name = "Lamp"
            ssid = "ACME(PSH213-2)12345678"
            type = DeviceType.TERMINAL_CH_2
            channels = arrayOf(Channel(0, name = "A", clickAction = SwitchMode.ON_THEN_OFF, timeout = 1.5f), Channel(1, name = "B"))
            flags = arrayOf(0, 1, 0)
            modemsId = arrayOf()
            connType = Protocol.MQTT
            state = arrayOf("on", null)
        }
        // insert returns the new row id as a Long. The device keeps that id so that update and the
        // group link refer to the same row.
        device.id = dao.insert(device).toInt()
        // addModem changes the device in memory only. The update that follows writes it and must
        // report exactly one changed row.
        device.addModem("Home", "secret")
        assertEquals(1, dao.update(device))
        // The group row's id becomes the key of the GroupDevice link to the device.
        val groupId = db.modemDao.insert(Group("Hall")).toInt()
        db.channelDao.insert(GroupDevice(groupId, device.id))

        // findByIp is called with the ssid string and must return the stored row. Later, an
        // unknown ssid returns null.
        val bySsid = dao.findByIp("ACME(PSH213-2)12345678")!!
        assertEquals(device.id, bySsid.id)
        assertEquals(DeviceType.TERMINAL_CH_2, bySsid.type)
        assertArrayEquals(device.channels, bySsid.channels)
        assertArrayEquals(arrayOf(0, 1, 0), bySsid.flags)
        assertArrayEquals(arrayOf<String?>("on", null), bySsid.state)
        assertEquals(Protocol.MQTT, bySsid.connType)
        // The modem password is stored encrypted and read back in plain text.
        assertNotEquals("secret", db.stateDao.findByName("Home")!!.pass)
        assertEquals("secret", bySsid.modems!!.single().pass)
        assertEquals(listOf("Lamp"), runBlocking { db.modemDao.findMember(groupId) }!!.devices.map { it.name })
        assertEquals("Lamp", dao.findById(device.id)!!.name)
        assertNull(dao.findByIp("ACME(PSH213-2)00000000"))
        // The ssid is unique: a second row with it is ignored, and upsert updates the stored one.
        assertEquals(-1L, dao.insert(Device().apply { ssid = device.ssid }))
        // upsert on the row read back (same id and ssid) changes the stored name. The table still
        // has one device, now named "Desk lamp".
        dao.upsert(bySsid.apply { name = "Desk lamp" })
        assertEquals(listOf("Desk lamp"), dao.devices.map { it.name })
    }

    @Test
    fun aVersion20DatabaseOpensThroughTheMigrationsWithItsDevices() {
        // The app's start has already made (and its background work may still open) "DB": the version-20 file gets its own name.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("DB20").apply { parentFile!!.mkdirs() }, null).use {
            // The file gets the version-20 schema written by hand, so Room's migrations, not its
            // create step, bring it up to date.
            createVersion20Tables(it)
            it.execSQL("INSERT INTO Device (id, name, ssid, type, version, conn_type) VALUES (?, ?, ?, ?, ?, ?)", arrayOf(7, "Socket", "ACME(PSH214-2)00001234", "SOCKET_CH_2", 4.2, "UDP"))
            // This sets SQLite's user version, which Room reads as the schema version to migrate
            // from.
            it.version = 20
        }

        // open() also makes this the database in the field db and in App.database.
        val device = open("DB20").deviceDao.findById(7)!!
        assertEquals("Socket", device.name)
        assertEquals(DeviceType.SOCKET_CH_2, device.type)
        assertEquals(Protocol.UDP, device.connType)
        // A column the version-20 table lacks must come out of the migrations with this value.
        assertEquals(-13290187, device.backgroundColor)
        // The device row moved through the migrations keeps its ssid in the unique index, so the
        // lookup by ssid finds the same id.
        assertEquals(device.id, db!!.deviceDao.findByIp("ACME(PSH214-2)00001234")!!.id)
    }

    @Test
    fun aVersion19DatabaseKeepsEachDevicesWifiSecurity() {
        // Version 19 has the same tables as 20; its migration rebuilds the Device table.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("DB19").apply { parentFile!!.mkdirs() }, null).use {
            createVersion20Tables(it)
            // Only four columns are given. The rest take the defaults of the version-20 table,
            // including wifi_security's neighbours.
            it.execSQL("INSERT INTO Device (id, name, ssid, wifi_security) VALUES (?, ?, ?, ?)", arrayOf(7, "Socket", "ACME(PSH214-2)00001234", "WPA2"))
            it.version = 19
        }

        assertEquals("WPA2", open("DB19").deviceDao.findById(7)!!.wifiSecurity)
    }

    /**
     * Raw SQL for the old schema: Device with its column defaults and a unique index on ssid, and
     * Modem with a unique index on ssid. Both migration tests start from it.
     */
    private fun createVersion20Tables(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE Device (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order` INTEGER DEFAULT 2147483647 NOT NULL, " +
                "name TEXT, ssid TEXT, mac TEXT, wifi_security TEXT, password TEXT, type TEXT DEFAULT 'B_PATROM', ctrl_type INTEGER, " +
                "version REAL, channels TEXT DEFAULT '[]', ap_state INTEGER DEFAULT 0, captive INTEGER DEFAULT 1 NOT NULL, " +
                "flags TEXT DEFAULT '[]', modems_id TEXT DEFAULT '[]', mqtt_username TEXT, mqtt_password TEXT, " +
                "created_ts INTEGER DEFAULT 0 NOT NULL, conn TEXT DEFAULT 'HOME' NOT NULL, conn_name TEXT DEFAULT '' NOT NULL, " +
                "conn_type TEXT DEFAULT 'UNKNOWN' NOT NULL, conn_ip TEXT DEFAULT '192.168.2.1', state TEXT DEFAULT '[\"\"]' NOT NULL)"
        )
        db.execSQL("CREATE UNIQUE INDEX index_Device_ssid ON Device(ssid)")
        db.execSQL("CREATE TABLE Modem (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ssid TEXT DEFAULT null, pass TEXT DEFAULT null)")
        db.execSQL("CREATE UNIQUE INDEX index_Modem_ssid ON Modem(ssid)")
    }
}
