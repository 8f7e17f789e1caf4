/*
 * Reads and writes the `Group` table with Room's runtime classes: entity adapters bind a Group's
 * four fields to prepared INSERT, UPDATE and DELETE statements, two shared statements run fixed
 * SQL, and cursor code maps rows back into Group and Device objects. Reads that return
 * GroupJoinDevices take two passes over the Group cursor: the first gathers group ids into a
 * LongSparseArray of empty lists, a helper fills those lists from `GroupDevice` joined to
 * `Device`, and the second pass builds the results. Blocking writes check that no suspending
 * transaction is active and run in their own transaction; the Continuation methods go through
 * CoroutinesRoom.execute.
 */
package app.data.group;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import converters.ChannelsConverter;
import converters.ConnTypeConverter;
import converters.DeviceTypeConverter;
import converters.FlagsConverter;
import converters.ModemsIdConverter;
import converters.StateConverter;

import com.brideto.data.local.db.models.Device;
import com.brideto.data.local.db.models.Group;
import com.brideto.data.local.db.models.GroupJoinDevices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

public final class GroupDao2 extends GroupDao {

    /**
     * These six converters turn stored Device column values into typed fields. In the shown code
     * they are used only inside the device-relation helper, and one instance of each is shared by
     * every read on this DAO.
     */
    private final DeviceTypeConverter deviceTypeConverter = new DeviceTypeConverter();
    private final ChannelsConverter channelsConverter = new ChannelsConverter();
    private final FlagsConverter flagsConverter = new FlagsConverter();
    private final ModemsIdConverter modemsIdConverter = new ModemsIdConverter();
    private final ConnTypeConverter connTypeConverter = new ConnTypeConverter();
    private final StateConverter stateConverter = new StateConverter();

    /**
     * This is the database that every adapter and shared statement is built against and on which
     * every transaction in this DAO is opened.
     */
    private final RoomDatabase __db;
    /**
     * The INSERT OR IGNORE adapter, used by insert and insertAll. A row that hits a constraint
     * conflict is skipped instead of failing, and its returned id is -1.
     */
    private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;
    /**
     * The INSERT OR ABORT adapter. A constraint conflict fails the statement with an error instead
     * of skipping the row.
     */
    private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup_1;
    /**
     * The INSERT OR REPLACE adapter, used by insertReplace. A conflicting row is deleted and the
     * new row is written in its place.
     */
    private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup_2;
    /**
     * The DELETE adapter, used by delete and deleteList. It matches on id only, so the other
     * fields of the Group passed in play no part.
     */
    private final EntityDeletionOrUpdateAdapter<Group> __deletionAdapterOfGroup;
    /**
     * The UPDATE OR ABORT adapter. A constraint conflict during the update fails the statement
     * with an error.
     */
    private final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup;
    /**
     * The UPDATE OR IGNORE adapter, used by update. A constraint conflict skips the row, so that
     * row adds 0 to the count.
     */
    private final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup_1;
    /**
     * A reusable update that sets the `order` of one group by id. In this class only countMembers
     * acquires it.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateOrder;
    /**
     * A reusable delete for empty groups. In this class only countGroups acquires it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteEmpty;

    /**
     * Every adapter and shared statement is built once here against the same database. Each
     * adapter supplies its SQL through createQuery and maps a Group to parameters in bind.
     */
    public GroupDao2(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) writes an id of 0 as NULL and stores any other id as given. For
                // example, id 0 is sent as NULL while id 7 is sent as 7, and with OR IGNORE an
                // existing 7 makes the insert a no-op.
                return "INSERT OR IGNORE INTO `Group` (`id`,`order`,`name`,`createdTs`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Group entity) {
                // Parameter positions follow the column list: 1 is id, 2 is order, 3 is name and 4
                // is createdTs. The other two insert adapters bind in the same way.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getOrder());
                // A null name is bound as SQL NULL because bindString does not accept a null
                // value. The same check appears in every adapter that writes name.
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                statement.bindLong(4, entity.getCreatedTs());
            }
        };
        this.__insertionAdapterOfGroup_1 = new EntityInsertionAdapter<Group>(__db) {
            @Override
            protected String createQuery() {
                // Same columns and bindings as the OR IGNORE adapter. Only the conflict clause
                // differs, so a duplicate raises a constraint error.
                return "INSERT OR ABORT INTO `Group` (`id`,`order`,`name`,`createdTs`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Group entity) {
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getOrder());
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                statement.bindLong(4, entity.getCreatedTs());
            }
        };
        this.__insertionAdapterOfGroup_2 = new EntityInsertionAdapter<Group>(__db) {
            @Override
            protected String createQuery() {
                // With OR REPLACE, a row that conflicts on id or on another unique constraint is
                // deleted before this row is inserted.
                return "INSERT OR REPLACE INTO `Group` (`id`,`order`,`name`,`createdTs`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Group entity) {
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getOrder());
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                statement.bindLong(4, entity.getCreatedTs());
            }
        };
        this.__deletionAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
            @Override
            protected String createQuery() {
                // Only the id is bound, so deleting a Group whose other fields are out of date
                // still removes the stored row with that id.
                return "DELETE FROM `Group` WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Group entity) {
                statement.bindLong(1, entity.getId());
            }
        };
        this.__updateAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
            @Override
            protected String createQuery() {
                // The id is bound twice, at position 1 for SET and at position 5 for WHERE, and
                // both come from the same getId. The update therefore rewrites order, name and
                // createdTs but never moves a row to a new id.
                return "UPDATE OR ABORT `Group` SET `id` = ?,`order` = ?,`name` = ?,`createdTs` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Group entity) {
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getOrder());
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                statement.bindLong(4, entity.getCreatedTs());
                // Position 5 selects the row. It must stay equal to position 1, or the statement
                // would try to renumber the row.
                statement.bindLong(5, entity.getId());
            }
        };
        this.__updateAdapterOfGroup_1 = new EntityDeletionOrUpdateAdapter<Group>(__db) {
            @Override
            protected String createQuery() {
                // Identical to the OR ABORT update apart from the conflict clause. A row that
                // would violate a constraint is left unchanged and counts as 0.
                return "UPDATE OR IGNORE `Group` SET `id` = ?,`order` = ?,`name` = ?,`createdTs` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Group entity) {
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getOrder());
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                statement.bindLong(4, entity.getCreatedTs());
                statement.bindLong(5, entity.getId());
            }
        };
        this.__preparedStmtOfUpdateOrder = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Parameter 1 is the new `order` and parameter 2 is the id to match. countMembers
                // binds its two arguments in that order.
                final String query = "update `Group` set `order`=? where id=?";
                return query;
            }
        };
        this.__preparedStmtOfDeleteEmpty = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes groups whose name is exactly the empty string, and groups with no
                // `GroupDevice` row. A group with a NULL name but at least one device survives,
                // because name = '' is not true for NULL.
                final String query = "delete from `Group` where name = '' or not exists (select null from `GroupDevice` where groupId = `Group`.id)";
                return query;
            }
        };
    }

    /**
     * Maps the current row of any caller-supplied query to a Group. Columns are found by name, so
     * their order does not matter. A column absent from the result gives index -1, and that field
     * is left as new Group() set it. For example, SELECT id, name fills only id and name.
     */
    private Group __entityCursorConverter_appDataModelsGroup(Cursor cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "id");
        final int _cursorIndexOfOrder = CursorUtil.getColumnIndex(cursor, "order");
        final int _cursorIndexOfName = CursorUtil.getColumnIndex(cursor, "name");
        final int _cursorIndexOfCreatedTs = CursorUtil.getColumnIndex(cursor, "createdTs");
        final Group _entity;
        _entity = new Group();
        final int _tmpId;
        if (_cursorIndexOfId != -1) {
            _tmpId = cursor.getInt(_cursorIndexOfId);
            _entity.setId(_tmpId);
        }
        final int _tmpOrder;
        if (_cursorIndexOfOrder != -1) {
            _tmpOrder = cursor.getInt(_cursorIndexOfOrder);
            _entity.setOrder(_tmpOrder);
        }
        final String _tmpName;
        if (_cursorIndexOfName != -1) {
            // Only name is checked for NULL, because it maps to a nullable String. id, order and
            // createdTs are read straight into primitives.
            if (cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
            } else {
                _tmpName = cursor.getString(_cursorIndexOfName);
            }
            _entity.setName(_tmpName);
        }
        final long _tmpCreatedTs;
        if (_cursorIndexOfCreatedTs != -1) {
            _tmpCreatedTs = cursor.getLong(_cursorIndexOfCreatedTs);
            _entity.setCreatedTs(_tmpCreatedTs);
        }
        return _entity;
    }

    /**
     * Appends to each list in _map the Device rows linked to that key's group id through
     * `GroupDevice`. Keys are group ids and values are the lists to fill. Callers create an empty
     * list for every key first, so a group with no devices keeps an empty list. An empty map
     * returns at once, which avoids building an empty IN ().
     */
    private void __fetchRelationshipDeviceAsappDataModelsDevice(final LongSparseArray<ArrayList<Device>> _map) {
        if (_map.isEmpty()) {
            return;
        }
        // More keys than SQLite bind parameters allowed: fetch in chunks
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            // Each chunk of at most 999 keys re-enters this method.
            LongSparseArray<ArrayList<Device>> _tmpInnerMap = new LongSparseArray<ArrayList<Device>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
            // The chunk maps hold the same list objects as _map, so devices added by the recursive
            // calls land in the caller's lists. With 2500 keys and a limit of 999, the calls get
            // 999, 999 and then 502 keys, and the last chunk is sent after the loop.
            for (int _mapIndex = 0; _mapIndex < _map.size(); _mapIndex++) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                if (_tmpInnerMap.size() == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                    __fetchRelationshipDeviceAsappDataModelsDevice(_tmpInnerMap);
                    // A fresh map after each full chunk keeps the next call at or below the bind
                    // limit.
                    _tmpInnerMap = new LongSparseArray<ArrayList<Device>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                }
            }
            // Sends the remaining keys that did not fill a whole chunk. Without this step they
            // would get no devices.
            if (_tmpInnerMap.size() > 0) {
                __fetchRelationshipDeviceAsappDataModelsDevice(_tmpInnerMap);
            }
            // Returning here stops the chunked path from also running the single query below with
            // too many parameters.
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Selects 25 Device columns in a fixed order, plus the junction's groupId as the 26th
        // column. The index constants below depend on this order and must change with any edit to
        // this list.
        _stringBuilder.append("SELECT `Device`.`id` AS `id`,`Device`.`order` AS `order`,`Device`.`name` AS `name`,`Device`.`ssid` AS `ssid`,`Device`.`mac` AS `mac`,`Device`.`wifi_security` AS `wifi_security`,`Device`.`password` AS `password`,`Device`.`type` AS `type`,`Device`.`is_similar_type` AS `is_similar_type`,`Device`.`ctrl_type` AS `ctrl_type`,`Device`.`version` AS `version`,`Device`.`channels` AS `channels`,`Device`.`ap_state` AS `ap_state`,`Device`.`captive` AS `captive`,`Device`.`flags` AS `flags`,`Device`.`modems_id` AS `modems_id`,`Device`.`mqtt_username` AS `mqtt_username`,`Device`.`mqtt_password` AS `mqtt_password`,`Device`.`hash` AS `hash`,`Device`.`created_ts` AS `created_ts`,`Device`.`bg_color` AS `bg_color`,`Device`.`conn_name` AS `conn_name`,`Device`.`conn_type` AS `conn_type`,`Device`.`conn_ip` AS `conn_ip`,`Device`.`state` AS `state`,_junction.`groupId` FROM `GroupDevice` AS _junction INNER JOIN `Device` ON (_junction.`deviceId` = `Device`.`id`) WHERE _junction.`groupId` IN (");
        final int _inputSize = _map.size();
        // Adds one placeholder per key. For example, 3 keys produce IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The argument count must match the number of placeholders appended above, because acquire
        // sizes the statement's bindings from it.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in the map's index order, starting at position 1 because SQLite
        // parameters are 1-based.
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            // _junction.`groupId`
            final int _itemKeyIndex = 25;
            // Device fields sit at indices 0 to 24 in SELECT order, and index 25 holds the group
            // id. All of them are positional, unlike the name lookups used for Group rows.
            final int _cursorIndexOfId = 0;
            final int _cursorIndexOfOrder = 1;
            final int _cursorIndexOfName = 2;
            final int _cursorIndexOfSsid = 3;
            final int _cursorIndexOfMac = 4;
            final int _cursorIndexOfWifiSecurity = 5;
            final int _cursorIndexOfPassword = 6;
            final int _cursorIndexOfType = 7;
            final int _cursorIndexOfIsSimilarType = 8;
            final int _cursorIndexOfCtrlType = 9;
            final int _cursorIndexOfVersion = 10;
            final int _cursorIndexOfChannels = 11;
            final int _cursorIndexOfApState = 12;
            final int _cursorIndexOfCaptive = 13;
            final int _cursorIndexOfFlags = 14;
            final int _cursorIndexOfModemsId = 15;
            final int _cursorIndexOfMqttUsername = 16;
            final int _cursorIndexOfMqttPassword = 17;
            final int _cursorIndexOfHash = 18;
            final int _cursorIndexOfCreatedTs = 19;
            final int _cursorIndexOfBackgroundColor = 20;
            final int _cursorIndexOfConnName = 21;
            final int _cursorIndexOfConnType = 22;
            final int _cursorIndexOfConnIp = 23;
            final int _cursorIndexOfState = 24;
            // A device that belongs to several requested groups comes back once per group. Each
            // time it becomes a separate Device object in that group's list.
            while (_cursor.moveToNext()) {
                final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                // A row whose group id is not a key in _map is skipped rather than creating a new
                // list.
                ArrayList<Device> _tmpRelation = _map.get(_tmpKey);
                if (_tmpRelation != null) {
                    final Device _item_1 = new Device();
                    final int _tmpId;
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                    _item_1.setId(_tmpId);
                    final int _tmpOrder;
                    _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
                    _item_1.setOrder(_tmpOrder);
                    final String _tmpName;
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                    }
                    _item_1.setName(_tmpName);
                    final String _tmpSsid;
                    if (_cursor.isNull(_cursorIndexOfSsid)) {
                        _tmpSsid = null;
                    } else {
                        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                    }
                    _item_1.setSsid(_tmpSsid);
                    final String _tmpMac;
                    if (_cursor.isNull(_cursorIndexOfMac)) {
                        _tmpMac = null;
                    } else {
                        _tmpMac = _cursor.getString(_cursorIndexOfMac);
                    }
                    _item_1.setMac(_tmpMac);
                    final String _tmpWifiSecurity;
                    if (_cursor.isNull(_cursorIndexOfWifiSecurity)) {
                        _tmpWifiSecurity = null;
                    } else {
                        _tmpWifiSecurity = _cursor.getString(_cursorIndexOfWifiSecurity);
                    }
                    _item_1.setWifiSecurity(_tmpWifiSecurity);
                    final String _tmpPassword;
                    if (_cursor.isNull(_cursorIndexOfPassword)) {
                        _tmpPassword = null;
                    } else {
                        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                    }
                    _item_1.setPassword(_tmpPassword);
                    final String _tmp;
                    if (_cursor.isNull(_cursorIndexOfType)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getString(_cursorIndexOfType);
                    }
                    // type is read as a string and handed to deviceTypeConverter, and a NULL
                    // column reaches the converter as null. channels, flags, modems_id, conn_type
                    // and state follow the same pattern with their own converters.
                    _item_1.setType(deviceTypeConverter.fromDbValue(_tmp));
                    final Integer _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfIsSimilarType)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSimilarType);
                    }
                    // is_similar_type keeps three states: NULL stays null, 0 becomes false, and
                    // any other integer becomes true. For example, a stored 2 maps to true.
                    final Boolean _tmpIsSimilarType;
                    if (_tmp_1 == null) {
                        _tmpIsSimilarType = null;
                    } else {
                        _tmpIsSimilarType = _tmp_1 != 0;
                    }
                    _item_1.setSimilarType(_tmpIsSimilarType);
                    final Integer _tmpCtrlType;
                    if (_cursor.isNull(_cursorIndexOfCtrlType)) {
                        _tmpCtrlType = null;
                    } else {
                        _tmpCtrlType = _cursor.getInt(_cursorIndexOfCtrlType);
                    }
                    _item_1.setCtrlType(_tmpCtrlType);
                    final Double _tmpVersion;
                    if (_cursor.isNull(_cursorIndexOfVersion)) {
                        _tmpVersion = null;
                    } else {
                        _tmpVersion = _cursor.getDouble(_cursorIndexOfVersion);
                    }
                    _item_1.setVersion(_tmpVersion);
                    final String _tmp_2;
                    if (_cursor.isNull(_cursorIndexOfChannels)) {
                        _tmp_2 = null;
                    } else {
                        _tmp_2 = _cursor.getString(_cursorIndexOfChannels);
                    }
                    _item_1.setChannels(channelsConverter.fromDbValue(_tmp_2));
                    final Integer _tmpApState;
                    if (_cursor.isNull(_cursorIndexOfApState)) {
                        _tmpApState = null;
                    } else {
                        _tmpApState = _cursor.getInt(_cursorIndexOfApState);
                    }
                    _item_1.setApState(_tmpApState);
                    // Unlike is_similar_type, captive is read without a NULL check into a
                    // primitive boolean that is true for any nonzero value.
                    final boolean _tmpCaptive;
                    final int _tmp_3;
                    _tmp_3 = _cursor.getInt(_cursorIndexOfCaptive);
                    _tmpCaptive = _tmp_3 != 0;
                    _item_1.setCaptive(_tmpCaptive);
                    final String _tmp_4;
                    if (_cursor.isNull(_cursorIndexOfFlags)) {
                        _tmp_4 = null;
                    } else {
                        _tmp_4 = _cursor.getString(_cursorIndexOfFlags);
                    }
                    _item_1.setFlags(flagsConverter.fromDbValue(_tmp_4));
                    final String _tmp_5;
                    if (_cursor.isNull(_cursorIndexOfModemsId)) {
                        _tmp_5 = null;
                    } else {
                        _tmp_5 = _cursor.getString(_cursorIndexOfModemsId);
                    }
                    _item_1.setModemsId(modemsIdConverter.fromDbValue(_tmp_5));
                    final String _tmpMqttUsername;
                    if (_cursor.isNull(_cursorIndexOfMqttUsername)) {
                        _tmpMqttUsername = null;
                    } else {
                        _tmpMqttUsername = _cursor.getString(_cursorIndexOfMqttUsername);
                    }
                    _item_1.setMqttUsername(_tmpMqttUsername);
                    final String _tmpMqttPassword;
                    if (_cursor.isNull(_cursorIndexOfMqttPassword)) {
                        _tmpMqttPassword = null;
                    } else {
                        _tmpMqttPassword = _cursor.getString(_cursorIndexOfMqttPassword);
                    }
                    _item_1.setMqttPassword(_tmpMqttPassword);
                    final String _tmpHash;
                    if (_cursor.isNull(_cursorIndexOfHash)) {
                        _tmpHash = null;
                    } else {
                        _tmpHash = _cursor.getString(_cursorIndexOfHash);
                    }
                    _item_1.setHash(_tmpHash);
                    // created_ts and bg_color are read straight into primitives, with no NULL
                    // check.
                    final long _tmpCreatedTs;
                    _tmpCreatedTs = _cursor.getLong(_cursorIndexOfCreatedTs);
                    _item_1.setCreatedTs(_tmpCreatedTs);
                    final int _tmpBackgroundColor;
                    _tmpBackgroundColor = _cursor.getInt(_cursorIndexOfBackgroundColor);
                    _item_1.setBackgroundColor(_tmpBackgroundColor);
                    final String _tmpConnName;
                    if (_cursor.isNull(_cursorIndexOfConnName)) {
                        _tmpConnName = null;
                    } else {
                        _tmpConnName = _cursor.getString(_cursorIndexOfConnName);
                    }
                    _item_1.setConnName(_tmpConnName);
                    final String _tmp_6;
                    if (_cursor.isNull(_cursorIndexOfConnType)) {
                        _tmp_6 = null;
                    } else {
                        _tmp_6 = _cursor.getString(_cursorIndexOfConnType);
                    }
                    _item_1.setConnType(connTypeConverter.fromDbValue(_tmp_6));
                    final String _tmpConnIp;
                    if (_cursor.isNull(_cursorIndexOfConnIp)) {
                        _tmpConnIp = null;
                    } else {
                        _tmpConnIp = _cursor.getString(_cursorIndexOfConnIp);
                    }
                    _item_1.setConnIp(_tmpConnIp);
                    final String _tmp_7;
                    if (_cursor.isNull(_cursorIndexOfState)) {
                        _tmp_7 = null;
                    } else {
                        _tmp_7 = _cursor.getString(_cursorIndexOfState);
                    }
                    _item_1.setState(stateConverter.fromDbValue(_tmp_7));
                    // Devices are appended in the order the cursor returns them. The query has no
                    // ORDER BY, so that order is whatever SQLite produces.
                    _tmpRelation.add(_item_1);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a converter throws partway through
            // a row.
            _cursor.close();
        }
    }

    /**
     * Reports no converters for the database to supply, because this DAO creates its six
     * converters itself as fields.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Inserts every group with INSERT OR IGNORE inside a single transaction, so an exception
     * partway through rolls back the whole batch. The returned ids follow the order of items, with
     * -1 for each row a conflict skipped.
     */
    @Override
    public List<Long> insertAll(final List<? extends Group> items) {
        // Throws if a suspending transaction is active, since this method opens a blocking
        // transaction of its own. Every blocking method below starts with the same check.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final List<Long> _result = __insertionAdapterOfGroup.insertAndReturnIdsList(items);
            // The transaction is marked successful only after all rows are handled. An exception
            // skips this line, so endTransaction rolls back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    protected Integer queryFirstInt(SupportSQLiteQuery sql) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, sql, false, null);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
                final Integer _tmp;
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    protected List<Group> queryList(SupportSQLiteQuery sql) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, sql, false, null);
        try {
            final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Group _item;
                _item = __entityCursorConverter_appDataModelsGroup(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public int countGroups() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in the outer
        // finally, so it goes back for reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEmpty.acquire();
        try {
            __db.beginTransaction();
            try {
                final int _result = _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteEmpty.release(_stmt);
        }
    }

    @Override
    public LiveData<List<GroupJoinDevices>> observeGroupMembers() {
        // Orders by `order` first, then by id, so groups with equal order still come out in a
        // stable sequence.
        final String _sql = "SELECT * FROM `Group` ORDER BY `order`, id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The LiveData reruns the callable whenever GroupDevice, Device or Group changes, because
        // the result reads all three tables. false means the read is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"GroupDevice","Device","Group"}, false, new Callable<List<GroupJoinDevices>>() {
            @Override
            public List<GroupJoinDevices> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfCreatedTs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTs");
                    // First pass: register every group id once, each with its own empty device
                    // list. The containsKey check keeps a repeated id from replacing a list.
                    final LongSparseArray<ArrayList<Device>> _collectionDevices = new LongSparseArray<ArrayList<Device>>();
                    while (_cursor.moveToNext()) {
                        final long _tmpKey;
                        _tmpKey = _cursor.getLong(_cursorIndexOfId);
                        if (!_collectionDevices.containsKey(_tmpKey)) {
                            _collectionDevices.put(_tmpKey, new ArrayList<Device>());
                        }
                    }
                    // Rewinds to before the first row so the second pass starts at row 0 once the
                    // devices have been loaded.
                    _cursor.moveToPosition(-1);
                    __fetchRelationshipDeviceAsappDataModelsDevice(_collectionDevices);
                    final List<GroupJoinDevices> _result = new ArrayList<GroupJoinDevices>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Group _tmpGroup;
                        _tmpGroup = new Group();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _tmpGroup.setId(_tmpId);
                        final int _tmpOrder;
                        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
                        _tmpGroup.setOrder(_tmpOrder);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        _tmpGroup.setName(_tmpName);
                        final long _tmpCreatedTs;
                        _tmpCreatedTs = _cursor.getLong(_cursorIndexOfCreatedTs);
                        _tmpGroup.setCreatedTs(_tmpCreatedTs);
                        final ArrayList<Device> _tmpDevicesCollection;
                        final long _tmpKey_1;
                        _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                        // Every id was registered in the first pass, so this lookup finds a list.
                        // A group without devices gets an empty list, never null.
                        _tmpDevicesCollection = _collectionDevices.get(_tmpKey_1);
                        final GroupJoinDevices _item = new GroupJoinDevices();
                        _item.setGroup(_tmpGroup);
                        _item.setDevices(_tmpDevicesCollection);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query is released only when the callable is finalized, because the
                // LiveData may run the callable many times.
                _statement.release();
            }
        });
    }

    @Override
    public Object findMember(final int id, Continuation<? super GroupJoinDevices> $completion) {
        final String _sql = "select * from `Group` where id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<GroupJoinDevices>() {
            @Override
            public GroupJoinDevices call() throws Exception {
                // The group row and its device rows are read inside one transaction, so both come
                // from the same database state.
                __db.beginTransaction();
                try {
                    final GroupJoinDevices _result;
                    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                    try {
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                        final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
                        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                        final int _cursorIndexOfCreatedTs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTs");
                        final LongSparseArray<ArrayList<Device>> _collectionDevices = new LongSparseArray<ArrayList<Device>>();
                        while (_cursor.moveToNext()) {
                            final long _tmpKey;
                            _tmpKey = _cursor.getLong(_cursorIndexOfId);
                            if (!_collectionDevices.containsKey(_tmpKey)) {
                                _collectionDevices.put(_tmpKey, new ArrayList<Device>());
                            }
                        }
                        _cursor.moveToPosition(-1);
                        __fetchRelationshipDeviceAsappDataModelsDevice(_collectionDevices);
                        // Only the first matching row is mapped into the result. The first pass
                        // already loaded devices for every id the query returned.
                        if (_cursor.moveToFirst()) {
                            final Group _tmpGroup;
                            _tmpGroup = new Group();
                            final int _tmpId;
                            _tmpId = _cursor.getInt(_cursorIndexOfId);
                            _tmpGroup.setId(_tmpId);
                            final int _tmpOrder;
                            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
                            _tmpGroup.setOrder(_tmpOrder);
                            final String _tmpName;
                            if (_cursor.isNull(_cursorIndexOfName)) {
                                _tmpName = null;
                            } else {
                                _tmpName = _cursor.getString(_cursorIndexOfName);
                            }
                            _tmpGroup.setName(_tmpName);
                            final long _tmpCreatedTs;
                            _tmpCreatedTs = _cursor.getLong(_cursorIndexOfCreatedTs);
                            _tmpGroup.setCreatedTs(_tmpCreatedTs);
                            final ArrayList<Device> _tmpDevicesCollection;
                            final long _tmpKey_1;
                            _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                            _tmpDevicesCollection = _collectionDevices.get(_tmpKey_1);
                            _result = new GroupJoinDevices();
                            _result.setGroup(_tmpGroup);
                            _result.setDevices(_tmpDevicesCollection);
                        } else {
                            _result = null;
                        }
                        // The transaction is marked successful after mapping, on both the found
                        // and the not-found path.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                        // This statement is released right after its single use. The LiveData
                        // query, by contrast, keeps its statement until the callable is finalized.
                        _statement.release();
                    }
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object countMembers(final int groupId2, final int deviceId,
            Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The parameters are bound before the transaction starts. Release in the outer
                // finally returns the statement whether or not the update succeeds.
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOrder.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, groupId2);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, deviceId);
                try {
                    __db.beginTransaction();
                    try {
                        final Integer _result = _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfUpdateOrder.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public int delete(final Group group) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final int _tmpResult = __deletionAdapterOfGroup.handle(group);
            __db.setTransactionSuccessful();
            return _tmpResult;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insert(final Group group) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final long _result = __insertionAdapterOfGroup.insertAndReturnId(group);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Overwrites every column of the row with the same id. Returns 0 when no such row exists or
     * when the new name is taken (OR IGNORE), which the edit screen shows as a duplicate name.
     */
    @Override
    public int update(final Group group) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows changed, so a missing id and an ignored conflict
            // both give 0.
            final int _tmpResult = __updateAdapterOfGroup_1.handle(group);
            __db.setTransactionSuccessful();
            return _tmpResult;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insertReplace(final Group group) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final long _result = __insertionAdapterOfGroup_2.insertAndReturnId(group);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteList(final List<? extends Group> group) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final int _tmpResult = __deletionAdapterOfGroup.handleMultiple(group);
            __db.setTransactionSuccessful();
            return _tmpResult;
        } finally {
            __db.endTransaction();
        }
    }
}
