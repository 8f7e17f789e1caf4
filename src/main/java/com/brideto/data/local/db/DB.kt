/*
 * Holds the Room database class and, in its companion, two helpers that write channel timeouts
 * into a Device and upsert it, plus the chain of schema migrations from version 1 to version 20.
 * Both timeout helpers take a Device and either a name string or a server Response. They change
 * entries of device.channels in memory and call App.database.deviceDao.upsert once when something
 * changed. Most migrations rebuild the Device table: they rename it to Device_Old, create the new
 * layout, copy rows with INSERT … SELECT and drop the old table, and any column left out of the
 * copy takes its DEFAULT or NULL. Step 8→9 also moves modem SSIDs into their own Modem table and
 * replaces them with ids, and from 10→11 on every rebuild must recreate the unique index on
 * Device.ssid after the old table is gone.
 */
package com.brideto.data.local.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.gson.Gson
import com.brideto.App
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.db.models.Modem
import com.brideto.data.local.models.Channel
import com.brideto.data.remote.Response
import app.data.group.DeviceDao
import app.data.group.GroupDao
import app.data.group.GroupDeviceDao
import app.data.group.ModemDao
import app.remote.ViewMode
import org.json.JSONArray
import app.ui.now
import app.ui.runOnMainThread

/**
 * Room database whose DAO getters Room's generated subclass implements. modemDao returns a
 * GroupDao, channelDao a GroupDeviceDao and stateDao a ModemDao.
 */
abstract class DB : RoomDatabase() {
    /**
     * The only DAO the companion helpers use. Both timeout helpers reach it through App.database
     * and call upsert on it at most once per call, after all in-memory channel changes are made.
     */
    abstract val deviceDao: DeviceDao
    abstract val modemDao: GroupDao
    abstract val channelDao: GroupDeviceDao
    abstract val stateDao: ModemDao

    /**
     * Members here are used without a DB instance. The four string helpers are spliced into the
     * migration DDL. The two timeout helpers write through App.database. migrations holds one Room
     * Migration object for each version step from 1→2 through 19→20.
     */
    companion object {
        /**
         * Used as the DEFAULT of the channels column in every CREATE TABLE Device below. It is
         * spliced between single quotes, so the returned text must not contain a quote. Each
         * migrate builds its SQL when it runs, so a change here only affects tables created by
         * migrations that run after the change.
         */
        fun emptyJsonArray(): String = "[]"
        /**
         * DEFAULT of the conn column from 5→6 on. Rows copied without conn in the INSERT list, as
         * in 5→6 and 7→8, take this value. Migration 14→15 writes the literal 'HOME' when it
         * rewrites 'AUTO', and that literal matches this value.
         */
        fun defaultConnection(): String = "HOME"
        /**
         * DEFAULT of conn_type from 6→7 on. Rows that existed before that step have no conn_type,
         * so 6→7 fills the column with this value for each of them.
         */
        fun unknownConnectionType(): String = "UNKNOWN"
        /**
         * DEFAULT of the type column in every Device layout. Step 1→2 leaves type out of its
         * INSERT list, so every row moved over from PEK starts with this value.
         */
        fun defaultDeviceType(): String = "B_PATROM"

        /**
         * Reads a number written in square brackets inside name and passes it through
         * Channel.millisToSeconds. If the result differs from the timeout of channel 0, it stores
         * the result there and upserts the device. Example: in "Gate [3000]" the '[' is at index 5
         * and the ']' at index 10, so substring(6, 10) gives "3000", which is then converted. The
         * whole body runs inside the block handed to runOnMainThread, and the outer catch prints
         * every exception, so the caller gets neither a result nor an error.
         */
        fun saveTimeoutFromName(device: Device?, name: String?) {
            runOnMainThread {
                try {
                    // Only the first '[' and the first ']' count: for "a [10] [20]" the text read
                    // is "10". indexOf returns -1 when the character is absent. name!! throws for
                    // a null name, the outer catch swallows that, and so a null name changes
                    // nothing.
                    val startBracket = name!!.indexOf("[")
                    val endBracket = name.indexOf("]")
                    // Starts true. Each branch that finds nothing to store clears it, so only the
                    // path where a new value differs and was assigned without error reaches the
                    // upsert.
                    var update = true
                    // The value kept when the bracket text cannot be read. If substring or toLong
                    // throws (no brackets, ']' before '[', or text such as "abc"), the empty catch
                    // leaves 500 here and the checks below go on with it. For "Gate" both indices
                    // are -1, substring(0, -1) throws, and 500 is used.
                    var parsedTimeout: Long = 500
                    try {
                        // toLong accepts a leading sign, so "[-5]" yields -5 and "[0]" yields 0;
                        // both then fail the positive test and nothing is saved. Surrounding
                        // spaces, as in "[ 5 ]", make toLong throw and leave the initial 500.
                        parsedTimeout = name.substring(startBracket + 1, endBracket).toLong()
                    } catch (ignore: Throwable) {}

                    // Zero and negative values end here with update cleared, so only a positive
                    // number can ever reach a channel.
                    if (parsedTimeout > 0) {
                        // Only the first entry of device.channels is ever compared or written.
                        // With a null device or null channels this is null and differs from a
                        // non-null converted value. The assignment below then does nothing through
                        // its safe calls, update stays true, and device!! at the upsert throws
                        // into the outer catch.
                        val curTimeoutSeconds = device?.channels?.get(0)?.timeout
                        // The comparison is made after conversion. If millisToSeconds maps two
                        // different bracket values to the same result, they count as equal and
                        // cause no write.
                        if (curTimeoutSeconds != Channel.millisToSeconds(parsedTimeout)) {
                            try {
                                // A throw from this assignment is caught just below and clears
                                // update, so a failed assignment is never followed by an upsert;
                                // only the stack trace shows it.
                                device?.channels?.get(0)?.timeout = Channel.millisToSeconds(parsedTimeout)
                            } catch (ex: Throwable) {
                                ex.printStackTrace()
                                update = false
                            }
                        } else {
                            // The stored value already equals the converted one, so the database
                            // row is not rewritten.
                            update = false
                        }
                    } else {
                        // Reached for zero or a negative number from the brackets.
                        update = false
                    }

                    // The single database write of this helper. If App.database or its deviceDao
                    // is null, the safe calls skip it quietly. upsert receives the whole Device
                    // object, not just channel 0.
                    if (update) { App.database?.deviceDao?.upsert(device!!) }

                } catch (ex: Throwable) {
                    // Catches everything from the body, including the null-name and null-device
                    // cases, so no exception leaves the runOnMainThread block.
                    ex.printStackTrace()
                }
            }
        }

        /**
         * Copies each positive triggerTimeout in a State response into the matching channel of
         * device, converted by Channel.millisToSeconds. It upserts the device once if at least one
         * channel changed. Example: for data entries (channel 0, 2000) and (channel 2, 0), only
         * channel 0 is considered, because the second timeout is not positive. If channel 0's
         * stored value differs from the converted 2000, it is replaced and one upsert follows. A
         * null response, or one with any other section, does nothing.
         */
        fun applyResponseTimeouts(device: Device?, response: Response?) {
            // The section check runs on the calling thread before anything is handed to
            // runOnMainThread, so responses of other sections never schedule work.
            if (response?.section == ViewMode.State) {
                runOnMainThread {
                    try {
                        // Unlike saveTimeoutFromName, this starts false and is set only after a
                        // successful assignment, so one changed channel is enough for the upsert
                        // even if assignments for other entries throw.
                        var update = false
                        // Entries are handled in the order of response.data. If two entries name
                        // the same channel, the later one is compared against the value the
                        // earlier one just wrote.
                        response.data.forEach { data ->
                            if (data.channel >= 0) {
                                // Zero or negative timeouts leave the channel as it is, so a
                                // response cannot clear a timeout this way.
                                if (data.triggerTimeout > 0) {
                                    // This read is outside the inner try. If it throws, the outer
                                    // catch ends the whole loop and the upsert is skipped, even
                                    // for channels this call already changed in memory.
                                    val curTimeoutSeconds = device?.channels?.get(data.channel)?.timeout
                                    // Compares after conversion, as saveTimeoutFromName does, so
                                    // an equal stored value means no write for this entry.
                                    if (curTimeoutSeconds != Channel.millisToSeconds(data.triggerTimeout)) {
                                        try {
                                            // If the assignment throws, only this entry is lost;
                                            // its stack trace is printed and the loop goes on with
                                            // the next entry.
                                            device?.channels?.get(data.channel)?.timeout = Channel.millisToSeconds(data.triggerTimeout)
                                            update = true
                                        } catch (ex: Throwable) {
                                            ex.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                        // One upsert covers every channel changed by this response, so three
                        // changed channels still give a single write. With a null device, the
                        // first differing entry still sets update through the safe-call
                        // assignment, and device!! throws here into the outer catch.
                        if (update) { App.database?.deviceDao?.upsert(device!!) }
                    } catch (ex: Throwable) {
                        // Any exception from the loop or the upsert ends up here and is only
                        // printed; no caller is told.
                        ex.printStackTrace()
                    }
                }
            }
        }

        /**
         * One Migration per version step, 1→2 up to 19→20, each rewriting the schema with raw SQL.
         * A database at version 12 passes through 12→13, 13→14 and so on in turn, so each step
         * must accept exactly the layout the step before it left. The string helpers and now()
         * used inside the SQL are evaluated when each migrate runs.
         */
        val migrations = arrayOf(
            object : Migration(1, 2) {
                // Creates Device from scratch and fills it from the PEK table, mapping the
                // upper-case PEK columns to the new lower-case names one by one. type and channels
                // are not copied, so every moved row gets defaultDeviceType() and emptyJsonArray()
                // as defaults. Ids are copied, so each row keeps its key. Example: a PEK row with
                // ID 4 and DEVICE_NAME "Gate" becomes Device id 4 named "Gate".
                override fun migrate(database: SupportSQLiteDatabase) {
                    // ctrl_type and version are NOT NULL and have no DEFAULT, so the PEK values
                    // copied into them must be non-null for the INSERT to succeed.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER NOT NULL, \n" +
                            "                            version REAL NOT NULL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            modem_ssid TEXT, \n" +
                            "                            modem_password TEXT, \n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT\n" +
                            "                            )")
                    // The two column lists are matched by position: the sixth INSERT name receives
                    // the sixth SELECT value. Adding or reordering a column means editing both
                    // lists in the same way.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            password, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            modem_ssid, \n" +
                            "                            modem_password, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password\n" +
                            "                            ) \n" +
                            "                            SELECT \n" +
                            "                            ID, \n" +
                            "                            DEVICE_NAME, \n" +
                            "                            DEVICE_SSID, \n" +
                            "                            DEVICE_PASSWORD, \n" +
                            "                            DEVICE_CONTROL_TYPE, \n" +
                            "                            DEVICE_VER, \n" +
                            "                            MODEM_SSID, \n" +
                            "                            MODEM_PASSWORD, \n" +
                            "                            MQTT_USER, \n" +
                            "                            MQTT_KEY \n" +
                            "                            FROM PEK")
                    // PEK is dropped only after its rows are in Device, so at each point the data
                    // sits in one table or the other.
                    database.execSQL("DROP TABLE PEK")
                }
            },
            object : Migration(2, 3) {
                // Renames modem_ssid to modem_ssids by rebuilding the table and copying the old
                // values under the new name, and adds ap_state and captive. Those two are left out
                // of the copy, so every existing row gets ap_state 0 and captive 1 from their
                // DEFAULTs.
                override fun migrate(database: SupportSQLiteDatabase) {
                    //modem_ssid -> modem_ssids
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    // The version 3 layout differs from version 2 only by modem_ssids, ap_state
                    // and captive. Every other column definition is repeated unchanged, including
                    // the NOT NULL constraints on ctrl_type and version.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER NOT NULL, \n" +
                            "                            version REAL NOT NULL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0 NOT NULL, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            modem_ssids TEXT, \n" +
                            "                            modem_password TEXT, \n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT\n" +
                            "                            )")
                    // modem_ssid goes into modem_ssids as the same text, with no change of format.
                    // Step 8→9 later parses this column as a JSON array of strings.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            modem_ssids, \n" +
                            "                            modem_password, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            modem_ssid, \n" +
                            "                            modem_password, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password\n" +
                            "                            FROM Device_Old")
                    // Reached only if the copy above did not throw, so Device_Old is never dropped
                    // before its rows are in the new table.
                    database.execSQL("DROP TABLE Device_Old")
                }
            },
            object : Migration(3, 4) {
                // Drops modem_password and gives modem_ssids a DEFAULT of '[]'. modem_password is
                // in neither column list, so its values are discarded together with Device_Old.
                // Existing rows keep their modem_ssids text; the new default only applies to rows
                // inserted later without that column.
                override fun migrate(database: SupportSQLiteDatabase) {
                    // Renaming keeps the data readable as Device_Old while the new Device is
                    // created under the original name.
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER NOT NULL, \n" +
                            "                            version REAL NOT NULL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0 NOT NULL, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            modem_ssids TEXT DEFAULT '[]', \n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT\n" +
                            "                            )")
                    // Any column left out of a rebuild's INSERT list falls back to its DEFAULT or
                    // to NULL, so each rebuild must list every column whose values it keeps. Here
                    // that includes ap_state and captive, which 2→3 set.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            modem_ssids, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            modem_ssids, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                }
            },
            object : Migration(4, 5) {
                // Adds mac and flags. mac is in neither column list, so it is NULL for every
                // existing row, while flags receives the literal from the SELECT.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    // mac sits between ssid and password in the new table. Table column order does
                    // not affect the copy, because the INSERT names its target columns.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER NOT NULL, \n" +
                            "                            version REAL NOT NULL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0 NOT NULL, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[ 0, 0, 0, 0, 0, 0 ]',\n" +
                            "                            modem_ssids TEXT DEFAULT '[]', \n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT\n" +
                            "                            )")
                    // Both lists name flags. Device_Old has no flags column yet, so the SELECT
                    // supplies the column's default value for every row.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modem_ssids, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            '[ 0, 0, 0, 0, 0, 0 ]' AS flags, \n" +
                            "                            modem_ssids, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                }
            },
            object : Migration(5, 6) {
                // Adds conn, NOT NULL with defaultConnection() as its DEFAULT. conn is left out of
                // the INSERT list, so every existing row gets that default. mac, which 4→5 created
                // empty, is now copied, so its values carry forward from this step on.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    // Because conn is NOT NULL, its DEFAULT is what lets the copy below succeed
                    // without naming it.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER NOT NULL, \n" +
                            "                            version REAL NOT NULL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0 NOT NULL, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[ 0, 0, 0, 0, 0, 0 ]',\n" +
                            "                            modem_ssids TEXT DEFAULT '[]', \n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL\n" +
                            "                            )")
                    // Fifteen columns are named on each side. conn is the one column of the new
                    // table left out.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modem_ssids, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modem_ssids, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                }
            },
            object : Migration(6, 7) {
                // Adds conn_type, with DEFAULT unknownConnectionType(), and conn_ip, both NOT NULL
                // with defaults, so existing rows take those defaults. conn is copied and keeps
                // the values 5→6 gave it.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    // Apart from conn_type and conn_ip, this layout repeats version 6 exactly.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER NOT NULL, \n" +
                            "                            version REAL NOT NULL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0 NOT NULL, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[ 0, 0, 0, 0, 0, 0 ]',\n" +
                            "                            modem_ssids TEXT DEFAULT '[]', \n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1' NOT NULL\n" +
                            "                            )")
                    // Sixteen columns per side. conn_type and conn_ip are left to their DEFAULTs.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modem_ssids, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            conn\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modem_ssids, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            conn\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                }
            },
            object : Migration(7, 8) {
                // Keeps the version 7 layout unchanged. The copy names conn_type and conn_ip but
                // not conn, so after this step every row has conn equal to defaultConnection(),
                // whatever it held before.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    // This definition is identical to the one 6→7 created.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER NOT NULL, \n" +
                            "                            version REAL NOT NULL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0 NOT NULL, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[ 0, 0, 0, 0, 0, 0 ]',\n" +
                            "                            modem_ssids TEXT DEFAULT '[]', \n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1' NOT NULL\n" +
                            "                            )")
                    // Seventeen columns per side: the fifteen shared ones plus conn_type and
                    // conn_ip.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modem_ssids, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modem_ssids, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                }
            },
            object : Migration(8, 9) {
                // Moves modem SSIDs out of Device into a new Modem table and stores, for each
                // device, a JSON array of Modem ids in the new modems_id column. Modem rows must
                // be inserted and their ids recorded before Device is rebuilt, because the rebuild
                // looks each SSID up in the in-memory modems list. Example: with an empty Modem
                // table, device 1 holding ["a","b"] and device 2 holding ["b","c"] give Modem rows
                // a=1, b=2, c=3, and modems_id becomes [1,2] and [2,3].
                override fun migrate(database: SupportSQLiteDatabase) {
                    // Every statement up to endTransaction runs in one transaction. It is
                    // committed only because setTransactionSuccessful is called before
                    // endTransaction.
                    database.beginTransaction()

                    // IF NOT EXISTS lets this pass when a Modem table is already present. Both
                    // ssid and pass may be NULL.
                    database.execSQL("""
                        CREATE TABLE IF NOT EXISTS Modem (
                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                            ssid TEXT DEFAULT null,
                            pass TEXT DEFAULT null
                        )
                    """)

                    // Has no IF NOT EXISTS, so it fails if the index already exists. Because ssid
                    // is unique, each SSID can be inserted once; the list built below holds each
                    // SSID only once for that reason.
                    database.execSQL("""
                        CREATE UNIQUE INDEX index_Modem_ssid ON Modem(ssid)
                    """)

                    // collect the distinct modem SSIDs of all devices
                    val modems = mutableListOf<Modem>()
                    // Reads modem_ssids of every device and gathers the distinct SSIDs in
                    // first-seen order. On an empty Device table moveToFirst returns false and
                    // isAfterLast is already true, so the loop body never runs.
                    database.query("SELECT modem_ssids FROM Device").apply {
                        moveToFirst()
                        while (!isAfterLast) {
                            // Each stored value has to be JSON text that Gson can read as an array
                            // of strings. getColumnIndexOrThrow cannot fail here, because the
                            // query selects exactly this column.
                            val deviceModems = Gson().fromJson(getString(getColumnIndexOrThrow("modem_ssids")), Array<String>::class.java)
                            deviceModems.toList().toTypedArray().forEach {
                                // Linear search over the list built so far, so n distinct SSIDs
                                // cost about n²/2 comparisons. Matching is exact and
                                // case-sensitive, so "Home" and "home" become two Modem rows.
                                if (modems.none { it2 -> it2.ssid == it }) {
                                    // Modem is built from the SSID alone. Its id is set only once
                                    // the row is inserted below.
                                    modems += Modem(it)
                                }
                            }
                            // Moving past the last row puts the cursor after the end, which ends
                            // the loop.
                            moveToNext()
                        }
                        // Closed before Device is renamed, so no open cursor refers to the table
                        // being replaced.
                        close()
                    }

                    // Each distinct SSID becomes one Modem row. ssid and pass are put as they are
                    // on the Modem object.
                    modems.forEach {
                        val values = ContentValues().apply {
                            put("ssid", it.ssid)
                            put("pass", it.pass)
                        }

                        // With CONFLICT_IGNORE, a row that clashes with index_Modem_ssid is
                        // skipped and -1 is returned instead of an exception. Since modems has no
                        // duplicates, a clash can only come from rows already in Modem.
                        val modemId = database.insert("Modem", SQLiteDatabase.CONFLICT_IGNORE, values)
                        // The returned row id becomes the value written into modems_id below, so
                        // it must be set before the Device copy; a skipped insert leaves -1 here.
                        it.id = modemId.toInt()
                    }

                    // Renamed only after the Modem rows exist, because the copy below needs both
                    // Device_Old and the ids held in modems.
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")

                    // modem_ssids is replaced by modems_id with DEFAULT '[]'. All other columns
                    // match version 8.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER NOT NULL, \n" +
                            "                            version REAL NOT NULL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0 NOT NULL, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[ 0, 0, 0, 0, 0, 0 ]',\n" +
                            "                            modems_id TEXT DEFAULT '[]',\n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1' NOT NULL\n" +
                            "                            )")

                    // Copies row by row in Kotlin instead of with INSERT … SELECT, because
                    // modems_id has to be computed for each row from JSON. Every other column is
                    // read and written unchanged by name.
                    database.query("SELECT * FROM Device_Old").apply {
                        moveToFirst()
                        while (!isAfterLast) {
                            val values = ContentValues().apply {
                                // Copying id keeps each device's primary key. The AUTOINCREMENT
                                // counter then continues from the largest copied id.
                                put("id", getInt(getColumnIndexOrThrow("id")))
                                put("name", getString(getColumnIndexOrThrow("name")))
                                put("ssid", getString(getColumnIndexOrThrow("ssid")))
                                put("mac", getString(getColumnIndexOrThrow("mac")))
                                put("password", getString(getColumnIndexOrThrow("password")))
                                put("type", getString(getColumnIndexOrThrow("type")))
                                put("ctrl_type", getInt(getColumnIndexOrThrow("ctrl_type")))
                                // Read with getDouble to match the REAL type of version.
                                put("version", getDouble(getColumnIndexOrThrow("version")))
                                put("channels", getString(getColumnIndexOrThrow("channels")))
                                put("ap_state", getInt(getColumnIndexOrThrow("ap_state")))
                                put("captive", getInt(getColumnIndexOrThrow("captive")))
                                put("flags", getString(getColumnIndexOrThrow("flags")))

                                // replace the stored SSIDs with the ids of the inserted modems
                                put("modems_id", JSONArray(Gson().fromJson(
                                    getString(getColumnIndexOrThrow("modem_ssids")),
                                    Array<String>::class.java
                                ).map {
                                    // first throws NoSuchElementException when no Modem has that
                                    // SSID. Every SSID here was gathered from this same column
                                    // above, so a match exists. JSONArray turns the id list into
                                    // text, so ids 2 and 3 give [2,3].
                                    modems.first { it2 -> it2.ssid == it }.id
                                }).toString())

                                put("mqtt_username", getString(getColumnIndexOrThrow("mqtt_username")))
                                put("mqtt_password", getString(getColumnIndexOrThrow("mqtt_password")))

                                // conn, conn_type and conn_ip are NOT NULL in the new table.
                                // Version 8 also had them NOT NULL, so getString returns non-null
                                // values for them.
                                put("conn", getString(getColumnIndexOrThrow("conn")))
                                put("conn_type", getString(getColumnIndexOrThrow("conn_type")))
                                put("conn_ip", getString(getColumnIndexOrThrow("conn_ip")))
                            }

                            // CONFLICT_IGNORE skips a row that would clash instead of aborting.
                            // The ids come from a primary-key column, so no two copied rows share
                            // one.
                            database.insert("Device", SQLiteDatabase.CONFLICT_IGNORE, values)
                            moveToNext()
                        }
                        close()
                    }
                    // Dropped after every row is copied and the cursor is closed.
                    database.execSQL("DROP TABLE Device_Old")

                    // Marks the transaction for commit. Without this call, endTransaction would
                    // roll back every statement since beginTransaction, including the Modem
                    // inserts.
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
            },
            object : Migration(9, 10) {
                // Adds created_ts, NOT NULL with DEFAULT 0, and fills it for existing rows with
                // the result of now(). now() is called once, while the SQL string is built, so
                // every migrated device gets the same value.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER NOT NULL, \n" +
                            "                            version REAL NOT NULL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0 NOT NULL, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[ 0, 0, 0, 0, 0, 0 ]',\n" +
                            "                            modems_id TEXT DEFAULT '[]',\n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            created_ts INTEGER DEFAULT 0 NOT NULL,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1' NOT NULL\n" +
                            "                            )")
                    // now() is concatenated into the SQL text rather than bound as an argument, so
                    // its result appears as one literal in the SELECT and is repeated for every
                    // row.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags,\n" +
                            "                            modems_id,\n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modems_id, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            " + now() + " AS created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                }
            },
            object : Migration(10, 11) {
                // Makes ssid unique and duplicate names distinct before adding a unique index on
                // ssid. The DELETE keeps, for each ssid, only the row with the smallest id; GROUP
                // BY puts all NULL ssids in one group, so one NULL-ssid row survives. The UPDATE
                // appends '-' and ABS(RANDOM() % 100), a number from 0 to 99, to every row sharing
                // its name, except that name's smallest id. Example: ids 3, 5, 9 named "Gate": 3
                // stays "Gate", 5 and 9 get suffixes. G1.name = G2.name is never true for NULL, so
                // unnamed rows are untouched.
                override fun migrate(database: SupportSQLiteDatabase) {
                    // `ssid` should be always an unique
                    database.execSQL("""
                        DELETE FROM Device where id not in (select min(id) from Device group by ssid)
                    """)

                    // append a random suffix to duplicate device names
                    database.execSQL("""
                        UPDATE Device SET name = name||'-'||ABS(RANDOM() % 100)
                        WHERE id NOT IN
                        (
                            SELECT MIN(id) 
                            FROM Device
                            GROUP BY name
                            HAVING count(*) > 1
                        )
                        AND id IN
                        (
                            SELECT G1.id
                            FROM Device AS G1
                            INNER JOIN Device AS G2
                            ON G1.name = G2.name AND G1.id <> G2.id
                        )
                    """)

                    // Must come after the DELETE, because CREATE UNIQUE INDEX fails while two rows
                    // share an ssid. Every later rebuild recreates an index with this exact name.
                    database.execSQL("""
                        CREATE UNIQUE INDEX index_Device_ssid ON Device(ssid)
                    """)
                }
            },
            object : Migration(11, 12) {
                // Only removes index_Device_name. IF EXISTS makes this a no-op when the index is
                // absent, so the step succeeds on databases that never had it.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL("DROP INDEX IF EXISTS index_Device_name");
                }
            },
            object : Migration(12, 13) {
                // Rebuilds Device to drop NOT NULL from ctrl_type, version, ap_state and conn_ip
                // and to change the flags DEFAULT to '[]'. SQLite's ALTER TABLE cannot change
                // constraints, which is why the rename-copy-drop pattern is used. Existing flags
                // values are copied unchanged; only new rows see the new default.
                override fun migrate(database: SupportSQLiteDatabase) {
                    // The rename carries index_Device_ssid along with the table, so that index
                    // name stays taken by Device_Old until the drop.
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    // The new table has no indexes until the statement after the drop creates one.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER, \n" +
                            "                            version REAL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[]',\n" +
                            "                            modems_id TEXT DEFAULT '[]',\n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            created_ts INTEGER DEFAULT 0 NOT NULL,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1'\n" +
                            "                            )")
                    // As in 13→14 and 14→15, created_ts is copied from Device_Old for every row.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags,\n" +
                            "                            modems_id,\n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modems_id, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                    // Created only after Device_Old is dropped, since the old index holds this
                    // name until then and creating it earlier would fail. The copied rows satisfy
                    // it because 10→11 left ssid unique.
                    database.execSQL("CREATE UNIQUE INDEX index_Device_ssid ON Device(ssid)")
                }
            },
            object : Migration(13, 14) {
                // Adds wifi_security to the version 13 layout. Like 11→12, it drops
                // index_Device_name first, so the step also works on a database where that index
                // exists.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL("DROP INDEX IF EXISTS index_Device_name")

                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    // Apart from wifi_security, which sits between mac and password, the layout
                    // matches version 13.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            wifi_security TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER, \n" +
                            "                            version REAL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[]',\n" +
                            "                            modems_id TEXT DEFAULT '[]',\n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            created_ts INTEGER DEFAULT 0 NOT NULL,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1'\n" +
                            "                            )")
                    // created_ts is copied from the old table. wifi_security is left out and
                    // starts as NULL.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags,\n" +
                            "                            modems_id,\n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modems_id, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                    // Same index rebuild as in 12→13, placed after the drop for the same reason.
                    database.execSQL("CREATE UNIQUE INDEX index_Device_ssid ON Device(ssid)")
                }
            },
            object : Migration(14, 15) {
                // Rewrites conn values of 'AUTO' to 'HOME', then rebuilds Device with the version
                // 14 layout, all inside one explicit transaction. The UPDATE runs on the table
                // before the rename, so the copied rows already carry 'HOME'. wifi_security is in
                // neither list of the copy, so it is NULL in every row afterwards.
                override fun migrate(database: SupportSQLiteDatabase) {
                    //Update to new connection type
                    database.beginTransaction()
                    // Rows whose conn is anything other than 'AUTO' are left as they are; for
                    // example, 'HOME' stays 'HOME'.
                    database.execSQL("UPDATE Device SET conn='HOME' WHERE conn='AUTO' ")

                    // IF EXISTS lets this pass whether or not 11→12 or 13→14 already removed the
                    // index.
                    database.execSQL("DROP INDEX IF EXISTS index_Device_name");

                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    // This definition is identical to the one 13→14 created.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            wifi_security TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER, \n" +
                            "                            version REAL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[]',\n" +
                            "                            modems_id TEXT DEFAULT '[]',\n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            created_ts INTEGER DEFAULT 0 NOT NULL,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1'\n" +
                            "                            )")
                    // Nineteen columns per side. wifi_security is the only column of the new table
                    // not listed.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags,\n" +
                            "                            modems_id,\n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modems_id, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                    database.execSQL("CREATE UNIQUE INDEX index_Device_ssid ON Device(ssid)")
                    // Commit mark. endTransaction commits the rename, copy, drop and index only
                    // when this has run.
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
            },
            object : Migration(15, 16) {
                // Adds a nullable state column with no DEFAULT. state and wifi_security are left
                // out of the copy, so both are NULL for every existing row.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.beginTransaction()
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            wifi_security TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER, \n" +
                            "                            version REAL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[]',\n" +
                            "                            modems_id TEXT DEFAULT '[]',\n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            created_ts INTEGER DEFAULT 0 NOT NULL,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1',\n" +
                            "                            state TEXT\n" +
                            "                            )")
                    // The same nineteen columns as the 14→15 copy.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags,\n" +
                            "                            modems_id,\n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modems_id, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                    // Recreated after the drop, as in every rebuild since 12→13.
                    database.execSQL("CREATE UNIQUE INDEX index_Device_ssid ON Device(ssid)")
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }

            },
            object: Migration(16, 17) {
                // Adds conn_name, NOT NULL with DEFAULT '', between conn and conn_type. The copy
                // now carries state over, so values written since 15→16 survive. conn_name takes
                // its default, and wifi_security is NULL again.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.beginTransaction()
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            wifi_security TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER, \n" +
                            "                            version REAL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[]',\n" +
                            "                            modems_id TEXT DEFAULT '[]',\n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            created_ts INTEGER DEFAULT 0 NOT NULL,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_name TEXT DEFAULT '' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1',\n" +
                            "                            state TEXT\n" +
                            "                            )")
                    // Twenty columns per side: the nineteen of the previous copies plus state.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags,\n" +
                            "                            modems_id,\n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip,\n" +
                            "                            state\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modems_id, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip,\n" +
                            "                            state\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                    database.execSQL("CREATE UNIQUE INDEX index_Device_ssid ON Device(ssid)")
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
            },
            object: Migration(17, 18) {
                // Makes state NOT NULL with a fixed DEFAULT. state is not in the copy, so every
                // existing row gets that DEFAULT and its old value is discarded with Device_Old.
                // conn_name is now copied, and wifi_security still is not.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.beginTransaction()
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    // Since state is NOT NULL, leaving it out of the INSERT is what lets rows
                    // whose old state was NULL be copied without error.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            wifi_security TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER, \n" +
                            "                            version REAL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[]',\n" +
                            "                            modems_id TEXT DEFAULT '[]',\n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            created_ts INTEGER DEFAULT 0 NOT NULL,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_name TEXT DEFAULT '' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1',\n" +
                            "                            state TEXT DEFAULT '[\"\"]' NOT NULL\n" +
                            "                            )")
                    // Twenty columns per side: the nineteen base columns plus conn_name. state
                    // falls back to its DEFAULT and wifi_security to NULL.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags,\n" +
                            "                            modems_id,\n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_name,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modems_id, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_name,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                    database.execSQL("CREATE UNIQUE INDEX index_Device_ssid ON Device(ssid)")
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
            },
            object: Migration(18, 19) {
                // Adds the `order` column, NOT NULL with DEFAULT Int.MAX_VALUE, which Kotlin
                // writes into the SQL as 2147483647. ORDER is a reserved SQL word, so the column
                // name is quoted with backticks wherever it appears. It is not copied, so every
                // existing row gets 2147483647. state is copied again; wifi_security is not.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.beginTransaction()
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    // `order` is placed second in the table. That does not affect the copies,
                    // because each INSERT names its columns.
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            `order` INTEGER DEFAULT ${Int.MAX_VALUE} NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            wifi_security TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER, \n" +
                            "                            version REAL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[]',\n" +
                            "                            modems_id TEXT DEFAULT '[]',\n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            created_ts INTEGER DEFAULT 0 NOT NULL,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_name TEXT DEFAULT '' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1',\n" +
                            "                            state TEXT DEFAULT '[\"\"]' NOT NULL\n" +
                            "                            )")
                    // Twenty-one columns per side: every column except wifi_security and `order`.
                    database.execSQL("INSERT INTO Device (\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags,\n" +
                            "                            modems_id,\n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_name,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip,\n" +
                            "                            state\n" +
                            "                            ) \n" +
                            "                            SELECT\n" +
                            "                            id, \n" +
                            "                            name, \n" +
                            "                            ssid, \n" +
                            "                            mac, \n" +
                            "                            password, \n" +
                            "                            type, \n" +
                            "                            ctrl_type, \n" +
                            "                            version, \n" +
                            "                            channels, \n" +
                            "                            ap_state, \n" +
                            "                            captive, \n" +
                            "                            flags, \n" +
                            "                            modems_id, \n" +
                            "                            mqtt_username, \n" +
                            "                            mqtt_password,\n" +
                            "                            created_ts,\n" +
                            "                            conn,\n" +
                            "                            conn_name,\n" +
                            "                            conn_type,\n" +
                            "                            conn_ip,\n" +
                            "                            state\n" +
                            "                            FROM Device_Old")
                    database.execSQL("DROP TABLE Device_Old")
                    database.execSQL("CREATE UNIQUE INDEX index_Device_ssid ON Device(ssid)")
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
            },
            object: Migration(19, 20) {
                // Rebuilds Device with the same layout as version 19 and copies all 23 columns,
                // including wifi_security and `order`. Unlike the rebuilds before it, no column
                // here falls back to its DEFAULT. Both column lists sit in one raw string in table
                // order and must stay aligned by position.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.beginTransaction()
                    database.execSQL("ALTER TABLE Device RENAME TO Device_Old")
                    database.execSQL("CREATE TABLE Device (\n" +
                            "                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "                            `order` INTEGER DEFAULT ${Int.MAX_VALUE} NOT NULL, \n" +
                            "                            name TEXT, \n" +
                            "                            ssid TEXT, \n" +
                            "                            mac TEXT,\n" +
                            "                            wifi_security TEXT,\n" +
                            "                            password TEXT, \n" +
                            "                            type TEXT DEFAULT '${defaultDeviceType()}', \n" +
                            "                            ctrl_type INTEGER, \n" +
                            "                            version REAL, \n" +
                            "                            channels TEXT DEFAULT '${emptyJsonArray()}', \n" +
                            "                            ap_state INTEGER DEFAULT 0, \n" +
                            "                            captive INTEGER DEFAULT 1 NOT NULL, \n" +
                            "                            flags TEXT DEFAULT '[]',\n" +
                            "                            modems_id TEXT DEFAULT '[]',\n" +
                            "                            mqtt_username TEXT, \n" +
                            "                            mqtt_password TEXT,\n" +
                            "                            created_ts INTEGER DEFAULT 0 NOT NULL,\n" +
                            "                            conn TEXT DEFAULT '${defaultConnection()}' NOT NULL,\n" +
                            "                            conn_name TEXT DEFAULT '' NOT NULL,\n" +
                            "                            conn_type TEXT DEFAULT '${unknownConnectionType()}' NOT NULL,\n" +
                            "                            conn_ip TEXT DEFAULT '192.168.2.1',\n" +
                            "                            state TEXT DEFAULT '[\"\"]' NOT NULL\n" +
                            "                            )")
                    // wifi_security and `order` are read straight from Device_Old, so whatever the
                    // version 19 table held in them is kept unchanged.
                    database.execSQL("""
                            INSERT INTO Device(
                                id, `order`, name, ssid, mac, wifi_security, password, type, ctrl_type, version, channels, ap_state, captive, 
                                flags, modems_id, mqtt_username, mqtt_password, created_ts, conn, conn_name, conn_type, conn_ip, state)    
                            SELECT id, `order`, name, ssid, mac, wifi_security, password, type, ctrl_type, version, channels, ap_state, captive, 
                                   flags, modems_id, mqtt_username, mqtt_password, created_ts, conn, conn_name, conn_type, conn_ip, state 
                            FROM Device_Old
                            """)

                    database.execSQL("DROP TABLE Device_Old")
                    // Same index rebuild after the drop. The copied rows come from a table that
                    // already had this unique index, so they satisfy it.
                    database.execSQL("CREATE UNIQUE INDEX index_Device_ssid ON Device(ssid)")
                    database.setTransactionSuccessful()
                    // Ends the explicit transaction. Because setTransactionSuccessful ran just
                    // before, the rebuild is committed.
                    database.endTransaction()
                }
            },
        )
    }
}
