/*
 * Implements the Room database for the Device, Modem, Group and GroupDevice tables, at schema
 * version 26. Four getters create their DAO implementations lazily, once each, and share this
 * database instance with them. The open helper creates all tables on a fresh install and applies
 * the chain of migrations 20→26 on upgrade. It then checks the on-disk schema against the expected
 * schema, and turns on foreign keys each time a connection opens. The invalidation tracker
 * observes the same four tables that clearAllTables empties. The type-converter map pairs each DAO
 * interface with the converters its implementation needs.
 */
package com.brideto.data.local.db;

import app.data.group.DeviceDao;
import app.data.group.DeviceDaoImpl;
import app.data.group.GroupDao;
import app.data.group.GroupDao2;
import app.data.group.GroupDeviceDao;
import app.data.group.GroupDeviceDao2;
import app.data.group.ModemDao;
import app.data.group.ModemDao2;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract getters of DB are backed here by lazily built DAO instances, and the framework hooks
 * are backed by a fixed schema description.
 */
@SuppressWarnings("unchecked")
public final class DB_Impl extends DB {
    /**
     * Volatile so that a thread reading the field outside the lock sees a fully constructed
     * DeviceDaoImpl, never a partly published one.
     */
    private volatile DeviceDao _deviceDao;

    /**
     * Despite the field and getter names, this holds the GroupDao, built as GroupDao2 and returned
     * by getModemDao.
     */
    private volatile GroupDao _modemDao;

    /**
     * Holds the GroupDeviceDao, built as GroupDeviceDao2 and returned by getChannelDao.
     */
    private volatile GroupDeviceDao _channelDao;

    /**
     * Holds the ModemDao, built as ModemDao2 and returned by getStateDao.
     */
    private volatile ModemDao _stateDao;

    @Override
    public DeviceDao getDeviceDao() {
        // Fast path: once the DAO exists, it is returned without taking the lock.
        if (_deviceDao != null) {
            return _deviceDao;
        } else {
            synchronized(this) {
                // Second check inside the lock: two threads can both pass the first null check,
                // and only the first to enter must construct, so every caller gets the same
                // instance.
                if(_deviceDao == null) {
                    _deviceDao = new DeviceDaoImpl(this);
                }
                return _deviceDao;
            }
        }
    }

    /**
     * Uses the same double-checked locking as getDeviceDao, as do the next two getters.
     */
    @Override
    public GroupDao getModemDao() {
        if (_modemDao != null) {
            return _modemDao;
        } else {
            synchronized(this) {
                if(_modemDao == null) {
                    _modemDao = new GroupDao2(this);
                }
                return _modemDao;
            }
        }
    }

    @Override
    public GroupDeviceDao getChannelDao() {
        if (_channelDao != null) {
            return _channelDao;
        } else {
            synchronized(this) {
                if(_channelDao == null) {
                    _channelDao = new GroupDeviceDao2(this);
                }
                return _channelDao;
            }
        }
    }

    @Override
    public ModemDao getStateDao() {
        if (_stateDao != null) {
            return _stateDao;
        } else {
            synchronized(this) {
                if(_stateDao == null) {
                    _stateDao = new ModemDao2(this);
                }
                return _stateDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread, since the deletes below do blocking disk work.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Defers foreign-key checks to commit, so deleting Device and Group rows while
            // GroupDevice still references them cannot fail midway. By commit, GroupDevice is
            // empty too, so no reference is left dangling.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `Device`");
            _db.execSQL("DELETE FROM `Modem`");
            _db.execSQL("DELETE FROM `Group`");
            _db.execSQL("DELETE FROM `GroupDevice`");
            super.setTransactionSuccessful();
        } finally {
            // Ends the transaction on every path; if setTransactionSuccessful was not reached
            // because a statement threw, the deletes are rolled back.
            super.endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty: no table has a shadow table and no view depends on the tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Room notifies observers of these four tables when they change; a new table must be added
        // here and in clearAllTables.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Device","Modem","Group","GroupDevice");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        // The delegate declares version 26, matching the last migration in getAutoMigrations. The
        // first hash passed after the delegate must equal the value written into room_master_table
        // in createAllTables. On open, Room compares the stored value with this one.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(26) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase _db) {
                // Device schema for fresh installs; every column, type, NOT NULL flag and DEFAULT
                // text here must match onValidateSchema exactly. `order` defaults to 2147483647,
                // the largest Java int.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order` INTEGER NOT NULL DEFAULT 2147483647, `name` TEXT, `ssid` TEXT, `mac` TEXT, `wifi_security` TEXT, `password` TEXT, `type` TEXT DEFAULT 'B_PATROM', `is_similar_type` INTEGER, `ctrl_type` INTEGER, `version` REAL, `channels` TEXT DEFAULT '[]', `ap_state` INTEGER DEFAULT 0, `captive` INTEGER NOT NULL DEFAULT 1, `flags` TEXT DEFAULT '[]', `modems_id` TEXT DEFAULT '[]', `mqtt_username` TEXT, `mqtt_password` TEXT, `hash` TEXT, `created_ts` INTEGER NOT NULL DEFAULT 0, `bg_color` INTEGER NOT NULL DEFAULT -13290187, `conn_name` TEXT NOT NULL DEFAULT '', `conn_type` TEXT NOT NULL DEFAULT 'UNKNOWN', `conn_ip` TEXT DEFAULT '192.168.2.1', `state` TEXT NOT NULL DEFAULT '[\"\"]')");
                // Unique index on ssid: two devices cannot share a non-null ssid, while SQLite
                // lets several rows hold NULL.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Device_ssid` ON `Device` (`ssid`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Modem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ssid` TEXT DEFAULT null, `pass` TEXT DEFAULT null)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Modem_ssid` ON `Modem` (`ssid`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order` INTEGER NOT NULL DEFAULT 2147483647, `name` TEXT, `createdTs` INTEGER NOT NULL DEFAULT 0)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Group_name` ON `Group` (`name`)");
                // Join table between Group and Device with a composite key, so a device appears in
                // a group at most once; deleting or renumbering a group or device cascades here
                // once foreign keys are on.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `GroupDevice` (`groupId` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `deviceId`), FOREIGN KEY(`groupId`) REFERENCES `Group`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`deviceId`) REFERENCES `Device`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 keeps room_master_table to one row, which INSERT OR REPLACE
                // overwrites.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9ee953421fe5599c05b9f288f6958c48')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Device`");
                _db.execSQL("DROP TABLE IF EXISTS `Modem`");
                _db.execSQL("DROP TABLE IF EXISTS `Group`");
                _db.execSQL("DROP TABLE IF EXISTS `GroupDevice`");
                // After the tables are dropped, each registered callback is told that the data was
                // destroyed rather than migrated.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase _db) {
                // Stores the opened database for the base class before anything else uses it.
                mDatabase = _db;
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Sets up the invalidation tracker on this connection before user callbacks run,
                // so any queries they issue are tracked.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase _db) {
                // do nothing
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase _db) {
                // Removes any full-text-search sync triggers left after a migration; no table here
                // uses FTS.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Builds the expected TableInfo for each table, reads the real one with TableInfo.read
            // and compares them. The first mismatch returns a failure whose message shows both
            // schemas, and Room refuses to open the database.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    final SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(25);
                // Column arguments are name, SQL type, NOT NULL, primary-key position (0 when not
                // part of the key) and the default as SQL text.
                _columnsDevice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("order", new TableInfo.Column("order", "INTEGER", true, 0, "2147483647", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("mac", new TableInfo.Column("mac", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("wifi_security", new TableInfo.Column("wifi_security", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("password", new TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // Text defaults keep their quotes, so 'B_PATROM' is written as "'B_PATROM'", while
                // numeric defaults such as "2147483647" are not quoted.
                _columnsDevice.put("type", new TableInfo.Column("type", "TEXT", false, 0, "'B_PATROM'", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("is_similar_type", new TableInfo.Column("is_similar_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("ctrl_type", new TableInfo.Column("ctrl_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("version", new TableInfo.Column("version", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("channels", new TableInfo.Column("channels", "TEXT", false, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("ap_state", new TableInfo.Column("ap_state", "INTEGER", false, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("captive", new TableInfo.Column("captive", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("flags", new TableInfo.Column("flags", "TEXT", false, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("modems_id", new TableInfo.Column("modems_id", "TEXT", false, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("mqtt_username", new TableInfo.Column("mqtt_username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("mqtt_password", new TableInfo.Column("mqtt_password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("created_ts", new TableInfo.Column("created_ts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("bg_color", new TableInfo.Column("bg_color", "INTEGER", true, 0, "-13290187", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("conn_name", new TableInfo.Column("conn_name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("conn_type", new TableInfo.Column("conn_type", "TEXT", true, 0, "'UNKNOWN'", TableInfo.CREATED_FROM_ENTITY));
                _columnsDevice.put("conn_ip", new TableInfo.Column("conn_ip", "TEXT", false, 0, "'192.168.2.1'", TableInfo.CREATED_FROM_ENTITY));
                // Twenty-five columns in all, matching the map's initial capacity. Adding a Device
                // column means changing the CREATE statement, this map, the schema version and
                // adding a migration.
                _columnsDevice.put("state", new TableInfo.Column("state", "TEXT", true, 0, "'[\"\"]'", TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(1);
                _indicesDevice.add(new TableInfo.Index("index_Device_ssid", true, Arrays.asList("ssid"), Arrays.asList("ASC")));
                final TableInfo _infoDevice = new TableInfo("Device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
                final TableInfo _existingDevice = TableInfo.read(_db, "Device");
                if (! _infoDevice.equals(_existingDevice)) {
                    return new RoomOpenHelper.ValidationResult(false, "Device(com.brideto.data.local.db.models.Device).\n"
                            + " Expected:\n" + _infoDevice + "\n"
                            + " Found:\n" + _existingDevice);
                }
                final HashMap<String, TableInfo.Column> _columnsModem = new HashMap<String, TableInfo.Column>(3);
                _columnsModem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                // The default is the text "null" here, not a Java null, because the CREATE
                // statement spells out DEFAULT null.
                _columnsModem.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0, "null", TableInfo.CREATED_FROM_ENTITY));
                _columnsModem.put("pass", new TableInfo.Column("pass", "TEXT", false, 0, "null", TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysModem = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesModem = new HashSet<TableInfo.Index>(1);
                _indicesModem.add(new TableInfo.Index("index_Modem_ssid", true, Arrays.asList("ssid"), Arrays.asList("ASC")));
                final TableInfo _infoModem = new TableInfo("Modem", _columnsModem, _foreignKeysModem, _indicesModem);
                final TableInfo _existingModem = TableInfo.read(_db, "Modem");
                if (! _infoModem.equals(_existingModem)) {
                    return new RoomOpenHelper.ValidationResult(false, "Modem(com.brideto.data.local.db.models.Modem).\n"
                            + " Expected:\n" + _infoModem + "\n"
                            + " Found:\n" + _existingModem);
                }
                final HashMap<String, TableInfo.Column> _columnsGroup = new HashMap<String, TableInfo.Column>(4);
                _columnsGroup.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGroup.put("order", new TableInfo.Column("order", "INTEGER", true, 0, "2147483647", TableInfo.CREATED_FROM_ENTITY));
                _columnsGroup.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGroup.put("createdTs", new TableInfo.Column("createdTs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGroup = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGroup = new HashSet<TableInfo.Index>(1);
                _indicesGroup.add(new TableInfo.Index("index_Group_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
                final TableInfo _infoGroup = new TableInfo("Group", _columnsGroup, _foreignKeysGroup, _indicesGroup);
                final TableInfo _existingGroup = TableInfo.read(_db, "Group");
                if (! _infoGroup.equals(_existingGroup)) {
                    return new RoomOpenHelper.ValidationResult(false, "Group(com.brideto.data.local.db.models.Group).\n"
                            + " Expected:\n" + _infoGroup + "\n"
                            + " Found:\n" + _existingGroup);
                }
                final HashMap<String, TableInfo.Column> _columnsGroupDevice = new HashMap<String, TableInfo.Column>(2);
                // Key positions 1 and 2 follow the order of PRIMARY KEY(`groupId`, `deviceId`) in
                // the CREATE statement.
                _columnsGroupDevice.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGroupDevice.put("deviceId", new TableInfo.Column("deviceId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGroupDevice = new HashSet<TableInfo.ForeignKey>(2);
                // The on-update and on-delete actions, "CASCADE" and "CASCADE", must match the
                // REFERENCES clauses, or validation fails.
                _foreignKeysGroupDevice.add(new TableInfo.ForeignKey("Group", "CASCADE", "CASCADE", Arrays.asList("groupId"), Arrays.asList("id")));
                _foreignKeysGroupDevice.add(new TableInfo.ForeignKey("Device", "CASCADE", "CASCADE", Arrays.asList("deviceId"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesGroupDevice = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGroupDevice = new TableInfo("GroupDevice", _columnsGroupDevice, _foreignKeysGroupDevice, _indicesGroupDevice);
                final TableInfo _existingGroupDevice = TableInfo.read(_db, "GroupDevice");
                if (! _infoGroupDevice.equals(_existingGroupDevice)) {
                    return new RoomOpenHelper.ValidationResult(false, "GroupDevice(com.brideto.data.local.db.models.GroupDevice).\n"
                            + " Expected:\n" + _infoGroupDevice + "\n"
                            + " Found:\n" + _existingGroupDevice);
                }
                // Reached only when all four tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "9ee953421fe5599c05b9f288f6958c48", "1c2533f61bf03e2e237f1ddee2bf2c04");
        // Uses the database name and the SQLite helper factory from the builder configuration,
        // with the Room callback above as the open callback.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder);
        return _helper;
    }

    @Override
    public List<Migration> getAutoMigrations(
            final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // Migrations form a chain from 20 to 26; Room picks the steps that lead from the stored
        // version to 26. The spec map passed in is not consulted, because Migration22To23 creates
        // its own spec.
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        _autoMigrations.add(new Migration20To21());
        _autoMigrations.add(new Migration21To22());
        _autoMigrations.add(new Migration22To23());
        _autoMigrations.add(new Migration23To24());
        _autoMigrations.add(new Migration24To25());
        _autoMigrations.add(new Migration25To26());
        return _autoMigrations;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Empty, so the builder does not have to supply any AutoMigrationSpec instance.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converter classes its implementation declares, so Room
        // can check that the builder supplied them; the pairs match the classes built by the
        // getters.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(DeviceDao.class, DeviceDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ModemDao.class, ModemDao2.getRequiredConverters());
        _typeConvertersMap.put(GroupDao.class, GroupDao2.getRequiredConverters());
        _typeConvertersMap.put(GroupDeviceDao.class, GroupDeviceDao2.getRequiredConverters());
        return _typeConvertersMap;
    }
}
