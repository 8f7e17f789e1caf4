/*
 * Stores and reads Device rows in a SQLite table managed by Room. Writes go through three insert
 * forms that differ only in how they handle a conflict (ignore, abort, replace), a delete keyed on
 * id, a full-row update and five reusable single-statement updates or deletes. Every write runs in
 * its own transaction and refuses to run on the main thread. Reads turn cursor rows into Device
 * objects one column at a time, using six converter instances that every bind path and read path
 * share. The same SELECT, sorted by order and then by id, is offered three ways: as LiveData, as a
 * suspending call and as a blocking call.
 */
package app.data.group;

import android.database.Cursor;
import android.os.CancellationSignal;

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

import com.brideto.data.local.db.models.Device;
import com.brideto.data.local.models.DeviceType;

import converters.ChannelsConverter;
import converters.ConnTypeConverter;
import converters.DeviceTypeConverter;
import converters.FlagsConverter;
import converters.ModemsIdConverter;
import converters.StateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Each public method here opens and closes its own cursor or transaction, so a caller needs no
 * setup beyond passing the database to the constructor. Every field is final and is set once in
 * the constructor, and afterwards it is only read.
 */
public final class DeviceDaoImpl extends DeviceDao {
/**
 * There is one converter for each non-primitive column: type, channels, flags, modems_id,
 * conn_type and state. toDbValue turns a model value into the stored text and fromDbValue turns it
 * back. The same instance serves every adapter and every read path, so changing a converter's
 * format changes both directions at once.
 */
private final DeviceTypeConverter typeConverter = new DeviceTypeConverter();
private final ChannelsConverter channelsConverter = new ChannelsConverter();
private final FlagsConverter flagsConverter = new FlagsConverter();
private final ModemsIdConverter modemsIdConverter = new ModemsIdConverter();
private final ConnTypeConverter connTypeConverter = new ConnTypeConverter();
private final StateConverter stateConverter = new StateConverter();
/**
 * All statements, cursors and transactions in this class run against this database, and the
 * constructor binds every adapter and shared statement to it.
 */
private final RoomDatabase database;
/**
 * OR IGNORE insert, used by insert and insertAll.
 */
private final EntityInsertionAdapter<Device> insertIgnoreAdapter;
/**
 * OR ABORT insert over the same 25 columns. A row that breaks a constraint makes the statement
 * throw. The ignore form would skip such a row, and the replace form would overwrite the old one.
 */
private final EntityInsertionAdapter<Device> insertAbortAdapter;
/**
 * OR REPLACE insert, used by insertReplace.
 */
private final EntityInsertionAdapter<Device> insertReplaceAdapter;
/**
 * Delete keyed on id, used by delete and deleteList.
 */
private final EntityDeletionOrUpdateAdapter<Device> deleteAdapter;
/**
 * Full-row UPDATE OR ABORT, used by update. Its bind writes all 25 columns from the Device and
 * then binds the id again as the WHERE argument.
 */
private final EntityDeletionOrUpdateAdapter<Device> updateAdapter;
/**
 * Statement to method: updateOrderStatement backs countDevices, deleteDemoStatement backs
 * deleteAll, deleteDemoBeforeStatement backs deleteOldDemos, deleteDemoByTypeStatement backs
 * deleteByType, and deleteUnknownStatement backs deleteDemos. Check this mapping before changing a
 * query or a method.
 */
private final SharedSQLiteStatement updateOrderStatement;
private final SharedSQLiteStatement deleteDemoStatement;
private final SharedSQLiteStatement deleteDemoBeforeStatement;
private final SharedSQLiteStatement deleteDemoByTypeStatement;
private final SharedSQLiteStatement deleteUnknownStatement;

/**
 * Every adapter and shared statement is built here once. Each holds only its SQL text and its bind
 * logic. A statement is compiled when a method first acquires it, so constructing the DAO compiles
 * no SQL.
 */
public DeviceDaoImpl(RoomDatabase database) {
this.database = database;
this.insertIgnoreAdapter = new EntityInsertionAdapter<Device>(database) {
@Override protected String createQuery() {
// The 25 column names and the 25 placeholders must stay in the same order as the bind positions
// below. nullif(?, 0) sends a bound id of 0 as NULL instead of 0, while any other id is inserted
// as given.
return "INSERT OR IGNORE INTO `Device` (`id`,`order`,`name`,`ssid`,`mac`,`wifi_security`,`password`,`type`,`is_similar_type`,`ctrl_type`,`version`,`channels`,`ap_state`,`captive`,`flags`,`modems_id`,`mqtt_username`,`mqtt_password`,`hash`,`created_ts`,`bg_color`,`conn_name`,`conn_type`,`conn_ip`,`state`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
}

// Binds one Device into the 25 positional parameters. A nullable field binds SQL NULL when it is
// null, and a converted column binds NULL when its converter returns null.
@Override protected void bind(SupportSQLiteStatement stmt, Device value) {
// Position 1 feeds nullif(?, 0), so binding an id of 0 here is what produces a NULL id in the
// inserted row.
stmt.bindLong(1, value.getId());
stmt.bindLong(2, value.getOrder());
if (value.getName() == null) {
stmt.bindNull(3);
} else {
stmt.bindString(3, value.getName());
}
if (value.getSsid() == null) {
stmt.bindNull(4);
} else {
stmt.bindString(4, value.getSsid());
}
if (value.getMac() == null) {
stmt.bindNull(5);
} else {
stmt.bindString(5, value.getMac());
}
if (value.getWifiSecurity() == null) {
stmt.bindNull(6);
} else {
stmt.bindString(6, value.getWifiSecurity());
}
if (value.getPassword() == null) {
stmt.bindNull(7);
} else {
stmt.bindString(7, value.getPassword());
}
// deleteByType, deleteByTypes and deleteDemos later compare against the type text the converter
// produces here. The stored text must therefore match what those queries bind or spell out.
final String _tmp = DeviceDaoImpl.this.typeConverter.toDbValue(value.getType());
if (_tmp == null) {
stmt.bindNull(8);
} else {
stmt.bindString(8, _tmp);
}
// Keeps all three states of the nullable Boolean: null stays NULL, true is stored as 1 and false
// as 0.
final Integer _tmp_1;
if (value.isSimilarType() == null) {
_tmp_1 = null;
} else {
_tmp_1 = value.isSimilarType() ? 1 : 0;
}
if (_tmp_1 == null) {
stmt.bindNull(9);
} else {
stmt.bindLong(9, _tmp_1);
}
if (value.getCtrlType() == null) {
stmt.bindNull(10);
} else {
stmt.bindLong(10, value.getCtrlType());
}
// version is a nullable Double bound as a floating-point value, so a missing version is stored as
// NULL and not as 0.0.
if (value.getVersion() == null) {
stmt.bindNull(11);
} else {
stmt.bindDouble(11, value.getVersion());
}
final String _tmp_2 = DeviceDaoImpl.this.channelsConverter.toDbValue(value.getChannels());
if (_tmp_2 == null) {
stmt.bindNull(12);
} else {
stmt.bindString(12, _tmp_2);
}
if (value.getApState() == null) {
stmt.bindNull(13);
} else {
stmt.bindLong(13, value.getApState());
}
// captive is a primitive boolean, so this column always holds 1 or 0 and never NULL, unlike
// is_similar_type above.
final int _tmp_3 = value.getCaptive() ? 1 : 0;
stmt.bindLong(14, _tmp_3);
final String _tmp_4 = DeviceDaoImpl.this.flagsConverter.toDbValue(value.getFlags());
if (_tmp_4 == null) {
stmt.bindNull(15);
} else {
stmt.bindString(15, _tmp_4);
}
final String _tmp_5 = DeviceDaoImpl.this.modemsIdConverter.toDbValue(value.getModemsId());
if (_tmp_5 == null) {
stmt.bindNull(16);
} else {
stmt.bindString(16, _tmp_5);
}
if (value.getMqttUsername() == null) {
stmt.bindNull(17);
} else {
stmt.bindString(17, value.getMqttUsername());
}
if (value.getMqttPassword() == null) {
stmt.bindNull(18);
} else {
stmt.bindString(18, value.getMqttPassword());
}
if (value.getHash() == null) {
stmt.bindNull(19);
} else {
stmt.bindString(19, value.getHash());
}
// created_ts and bg_color are primitives and are always bound. deleteOldDemos measures age
// from created_ts.
stmt.bindLong(20, value.getCreatedTs());
stmt.bindLong(21, value.getBackgroundColor());
if (value.getConnName() == null) {
stmt.bindNull(22);
} else {
stmt.bindString(22, value.getConnName());
}
final String _tmp_6 = DeviceDaoImpl.this.connTypeConverter.toDbValue(value.getConnType());
if (_tmp_6 == null) {
stmt.bindNull(23);
} else {
stmt.bindString(23, _tmp_6);
}
if (value.getConnIp() == null) {
stmt.bindNull(24);
} else {
stmt.bindString(24, value.getConnIp());
}
final String _tmp_7 = DeviceDaoImpl.this.stateConverter.toDbValue(value.getState());
if (_tmp_7 == null) {
stmt.bindNull(25);
} else {
stmt.bindString(25, _tmp_7);
}
}
};
// Uses the same column list and bind order as the ignore adapter; only the conflict clause is
// different.
this.insertAbortAdapter = new EntityInsertionAdapter<Device>(database) {
@Override protected String createQuery() {
return "INSERT OR ABORT INTO `Device` (`id`,`order`,`name`,`ssid`,`mac`,`wifi_security`,`password`,`type`,`is_similar_type`,`ctrl_type`,`version`,`channels`,`ap_state`,`captive`,`flags`,`modems_id`,`mqtt_username`,`mqtt_password`,`hash`,`created_ts`,`bg_color`,`conn_name`,`conn_type`,`conn_ip`,`state`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
}

@Override protected void bind(SupportSQLiteStatement stmt, Device value) {
stmt.bindLong(1, value.getId());
stmt.bindLong(2, value.getOrder());
if (value.getName() == null) {
stmt.bindNull(3);
} else {
stmt.bindString(3, value.getName());
}
if (value.getSsid() == null) {
stmt.bindNull(4);
} else {
stmt.bindString(4, value.getSsid());
}
if (value.getMac() == null) {
stmt.bindNull(5);
} else {
stmt.bindString(5, value.getMac());
}
if (value.getWifiSecurity() == null) {
stmt.bindNull(6);
} else {
stmt.bindString(6, value.getWifiSecurity());
}
if (value.getPassword() == null) {
stmt.bindNull(7);
} else {
stmt.bindString(7, value.getPassword());
}
final String _tmp = DeviceDaoImpl.this.typeConverter.toDbValue(value.getType());
if (_tmp == null) {
stmt.bindNull(8);
} else {
stmt.bindString(8, _tmp);
}
final Integer _tmp_1;
if (value.isSimilarType() == null) {
_tmp_1 = null;
} else {
_tmp_1 = value.isSimilarType() ? 1 : 0;
}
if (_tmp_1 == null) {
stmt.bindNull(9);
} else {
stmt.bindLong(9, _tmp_1);
}
if (value.getCtrlType() == null) {
stmt.bindNull(10);
} else {
stmt.bindLong(10, value.getCtrlType());
}
if (value.getVersion() == null) {
stmt.bindNull(11);
} else {
stmt.bindDouble(11, value.getVersion());
}
final String _tmp_2 = DeviceDaoImpl.this.channelsConverter.toDbValue(value.getChannels());
if (_tmp_2 == null) {
stmt.bindNull(12);
} else {
stmt.bindString(12, _tmp_2);
}
if (value.getApState() == null) {
stmt.bindNull(13);
} else {
stmt.bindLong(13, value.getApState());
}
final int _tmp_3 = value.getCaptive() ? 1 : 0;
stmt.bindLong(14, _tmp_3);
final String _tmp_4 = DeviceDaoImpl.this.flagsConverter.toDbValue(value.getFlags());
if (_tmp_4 == null) {
stmt.bindNull(15);
} else {
stmt.bindString(15, _tmp_4);
}
final String _tmp_5 = DeviceDaoImpl.this.modemsIdConverter.toDbValue(value.getModemsId());
if (_tmp_5 == null) {
stmt.bindNull(16);
} else {
stmt.bindString(16, _tmp_5);
}
if (value.getMqttUsername() == null) {
stmt.bindNull(17);
} else {
stmt.bindString(17, value.getMqttUsername());
}
if (value.getMqttPassword() == null) {
stmt.bindNull(18);
} else {
stmt.bindString(18, value.getMqttPassword());
}
if (value.getHash() == null) {
stmt.bindNull(19);
} else {
stmt.bindString(19, value.getHash());
}
stmt.bindLong(20, value.getCreatedTs());
stmt.bindLong(21, value.getBackgroundColor());
if (value.getConnName() == null) {
stmt.bindNull(22);
} else {
stmt.bindString(22, value.getConnName());
}
final String _tmp_6 = DeviceDaoImpl.this.connTypeConverter.toDbValue(value.getConnType());
if (_tmp_6 == null) {
stmt.bindNull(23);
} else {
stmt.bindString(23, _tmp_6);
}
if (value.getConnIp() == null) {
stmt.bindNull(24);
} else {
stmt.bindString(24, value.getConnIp());
}
final String _tmp_7 = DeviceDaoImpl.this.stateConverter.toDbValue(value.getState());
if (_tmp_7 == null) {
stmt.bindNull(25);
} else {
stmt.bindString(25, _tmp_7);
}
}
};
this.insertReplaceAdapter = new EntityInsertionAdapter<Device>(database) {
@Override protected String createQuery() {
// OR REPLACE: if the new row conflicts with an existing one on a unique or primary key, SQLite
// deletes the old row and inserts this one. Every column is overwritten, not merged.
return "INSERT OR REPLACE INTO `Device` (`id`,`order`,`name`,`ssid`,`mac`,`wifi_security`,`password`,`type`,`is_similar_type`,`ctrl_type`,`version`,`channels`,`ap_state`,`captive`,`flags`,`modems_id`,`mqtt_username`,`mqtt_password`,`hash`,`created_ts`,`bg_color`,`conn_name`,`conn_type`,`conn_ip`,`state`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
}

@Override protected void bind(SupportSQLiteStatement stmt, Device value) {
stmt.bindLong(1, value.getId());
stmt.bindLong(2, value.getOrder());
if (value.getName() == null) {
stmt.bindNull(3);
} else {
stmt.bindString(3, value.getName());
}
if (value.getSsid() == null) {
stmt.bindNull(4);
} else {
stmt.bindString(4, value.getSsid());
}
if (value.getMac() == null) {
stmt.bindNull(5);
} else {
stmt.bindString(5, value.getMac());
}
if (value.getWifiSecurity() == null) {
stmt.bindNull(6);
} else {
stmt.bindString(6, value.getWifiSecurity());
}
if (value.getPassword() == null) {
stmt.bindNull(7);
} else {
stmt.bindString(7, value.getPassword());
}
final String _tmp = DeviceDaoImpl.this.typeConverter.toDbValue(value.getType());
if (_tmp == null) {
stmt.bindNull(8);
} else {
stmt.bindString(8, _tmp);
}
final Integer _tmp_1;
if (value.isSimilarType() == null) {
_tmp_1 = null;
} else {
_tmp_1 = value.isSimilarType() ? 1 : 0;
}
if (_tmp_1 == null) {
stmt.bindNull(9);
} else {
stmt.bindLong(9, _tmp_1);
}
if (value.getCtrlType() == null) {
stmt.bindNull(10);
} else {
stmt.bindLong(10, value.getCtrlType());
}
if (value.getVersion() == null) {
stmt.bindNull(11);
} else {
stmt.bindDouble(11, value.getVersion());
}
final String _tmp_2 = DeviceDaoImpl.this.channelsConverter.toDbValue(value.getChannels());
if (_tmp_2 == null) {
stmt.bindNull(12);
} else {
stmt.bindString(12, _tmp_2);
}
if (value.getApState() == null) {
stmt.bindNull(13);
} else {
stmt.bindLong(13, value.getApState());
}
final int _tmp_3 = value.getCaptive() ? 1 : 0;
stmt.bindLong(14, _tmp_3);
final String _tmp_4 = DeviceDaoImpl.this.flagsConverter.toDbValue(value.getFlags());
if (_tmp_4 == null) {
stmt.bindNull(15);
} else {
stmt.bindString(15, _tmp_4);
}
final String _tmp_5 = DeviceDaoImpl.this.modemsIdConverter.toDbValue(value.getModemsId());
if (_tmp_5 == null) {
stmt.bindNull(16);
} else {
stmt.bindString(16, _tmp_5);
}
if (value.getMqttUsername() == null) {
stmt.bindNull(17);
} else {
stmt.bindString(17, value.getMqttUsername());
}
if (value.getMqttPassword() == null) {
stmt.bindNull(18);
} else {
stmt.bindString(18, value.getMqttPassword());
}
if (value.getHash() == null) {
stmt.bindNull(19);
} else {
stmt.bindString(19, value.getHash());
}
stmt.bindLong(20, value.getCreatedTs());
stmt.bindLong(21, value.getBackgroundColor());
if (value.getConnName() == null) {
stmt.bindNull(22);
} else {
stmt.bindString(22, value.getConnName());
}
final String _tmp_6 = DeviceDaoImpl.this.connTypeConverter.toDbValue(value.getConnType());
if (_tmp_6 == null) {
stmt.bindNull(23);
} else {
stmt.bindString(23, _tmp_6);
}
if (value.getConnIp() == null) {
stmt.bindNull(24);
} else {
stmt.bindString(24, value.getConnIp());
}
final String _tmp_7 = DeviceDaoImpl.this.stateConverter.toDbValue(value.getState());
if (_tmp_7 == null) {
stmt.bindNull(25);
} else {
stmt.bindString(25, _tmp_7);
}
}
};
// Only the id is bound, so the other fields of the Device play no part. A Device whose id matches
// no row deletes nothing and adds 0 to the count.
this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Device>(database) {
@Override protected String createQuery() {
return "DELETE FROM `Device` WHERE `id` = ?";
}

@Override protected void bind(SupportSQLiteStatement stmt, Device value) {
stmt.bindLong(1, value.getId());
}
};
this.updateAdapter = new EntityDeletionOrUpdateAdapter<Device>(database) {
@Override protected String createQuery() {
// Every column, id included, is set from the Device, and the row is found by id. Unlike the
// inserts, there is no nullif here, so a Device with id 0 matches only a row actually stored with
// id 0.
return "UPDATE OR ABORT `Device` SET `id` = ?,`order` = ?,`name` = ?,`ssid` = ?,`mac` = ?,`wifi_security` = ?,`password` = ?,`type` = ?,`is_similar_type` = ?,`ctrl_type` = ?,`version` = ?,`channels` = ?,`ap_state` = ?,`captive` = ?,`flags` = ?,`modems_id` = ?,`mqtt_username` = ?,`mqtt_password` = ?,`hash` = ?,`created_ts` = ?,`bg_color` = ?,`conn_name` = ?,`conn_type` = ?,`conn_ip` = ?,`state` = ? WHERE `id` = ?";
}

@Override protected void bind(SupportSQLiteStatement stmt, Device value) {
stmt.bindLong(1, value.getId());
stmt.bindLong(2, value.getOrder());
if (value.getName() == null) {
stmt.bindNull(3);
} else {
stmt.bindString(3, value.getName());
}
if (value.getSsid() == null) {
stmt.bindNull(4);
} else {
stmt.bindString(4, value.getSsid());
}
if (value.getMac() == null) {
stmt.bindNull(5);
} else {
stmt.bindString(5, value.getMac());
}
if (value.getWifiSecurity() == null) {
stmt.bindNull(6);
} else {
stmt.bindString(6, value.getWifiSecurity());
}
if (value.getPassword() == null) {
stmt.bindNull(7);
} else {
stmt.bindString(7, value.getPassword());
}
final String _tmp = DeviceDaoImpl.this.typeConverter.toDbValue(value.getType());
if (_tmp == null) {
stmt.bindNull(8);
} else {
stmt.bindString(8, _tmp);
}
final Integer _tmp_1;
if (value.isSimilarType() == null) {
_tmp_1 = null;
} else {
_tmp_1 = value.isSimilarType() ? 1 : 0;
}
if (_tmp_1 == null) {
stmt.bindNull(9);
} else {
stmt.bindLong(9, _tmp_1);
}
if (value.getCtrlType() == null) {
stmt.bindNull(10);
} else {
stmt.bindLong(10, value.getCtrlType());
}
if (value.getVersion() == null) {
stmt.bindNull(11);
} else {
stmt.bindDouble(11, value.getVersion());
}
final String _tmp_2 = DeviceDaoImpl.this.channelsConverter.toDbValue(value.getChannels());
if (_tmp_2 == null) {
stmt.bindNull(12);
} else {
stmt.bindString(12, _tmp_2);
}
if (value.getApState() == null) {
stmt.bindNull(13);
} else {
stmt.bindLong(13, value.getApState());
}
final int _tmp_3 = value.getCaptive() ? 1 : 0;
stmt.bindLong(14, _tmp_3);
final String _tmp_4 = DeviceDaoImpl.this.flagsConverter.toDbValue(value.getFlags());
if (_tmp_4 == null) {
stmt.bindNull(15);
} else {
stmt.bindString(15, _tmp_4);
}
final String _tmp_5 = DeviceDaoImpl.this.modemsIdConverter.toDbValue(value.getModemsId());
if (_tmp_5 == null) {
stmt.bindNull(16);
} else {
stmt.bindString(16, _tmp_5);
}
if (value.getMqttUsername() == null) {
stmt.bindNull(17);
} else {
stmt.bindString(17, value.getMqttUsername());
}
if (value.getMqttPassword() == null) {
stmt.bindNull(18);
} else {
stmt.bindString(18, value.getMqttPassword());
}
if (value.getHash() == null) {
stmt.bindNull(19);
} else {
stmt.bindString(19, value.getHash());
}
stmt.bindLong(20, value.getCreatedTs());
stmt.bindLong(21, value.getBackgroundColor());
if (value.getConnName() == null) {
stmt.bindNull(22);
} else {
stmt.bindString(22, value.getConnName());
}
final String _tmp_6 = DeviceDaoImpl.this.connTypeConverter.toDbValue(value.getConnType());
if (_tmp_6 == null) {
stmt.bindNull(23);
} else {
stmt.bindString(23, _tmp_6);
}
if (value.getConnIp() == null) {
stmt.bindNull(24);
} else {
stmt.bindString(24, value.getConnIp());
}
final String _tmp_7 = DeviceDaoImpl.this.stateConverter.toDbValue(value.getState());
if (_tmp_7 == null) {
stmt.bindNull(25);
} else {
stmt.bindString(25, _tmp_7);
}
// Position 26 is the WHERE argument. It repeats the id bound at position 1, so an update never
// moves a row to a different id.
stmt.bindLong(26, value.getId());
}
};
// Sets the order column of one row. The first argument is the new order and the second is the id
// of the row to change.
this.updateOrderStatement = new SharedSQLiteStatement(database) {
@Override
public String createQuery() {
final String _query = "update Device set `order`=? where id=?";
return _query;
}
};
this.deleteDemoStatement = new SharedSQLiteStatement(database) {
@Override
public String createQuery() {
// Removes only rows that meet both conditions: the mac equals this literal text and the name
// contains one of the two patterns. In SQLite, LIKE ignores case for ASCII letters, so a name
// containing the second pattern in lower case also matches.
final String _query = "delete from Device where mac = '00:00:00:00:00:00' and (name like '%دموی%' or name like '%Demo%')";
return _query;
}
};
// Applies the same mac and name filter, plus an age test against the bound timestamp. Bound
// 1,000,432,000,000 against a created_ts of 1,000,000,000,000 gives a difference of exactly
// 432,000,000. Because the test is >=, that row is deleted, while a row created one unit later
// survives. The bound value must use the same unit and clock as created_ts.
this.deleteDemoBeforeStatement = new SharedSQLiteStatement(database) {
@Override
public String createQuery() {
// 432000000 ms = 5 days
final String _query = "delete from Device where mac = '00:00:00:00:00:00' and (name like '%دموی%' or name like '%Demo%') and ? - created_ts >= 432000000";
return _query;
}
};
this.deleteDemoByTypeStatement = new SharedSQLiteStatement(database) {
@Override
public String createQuery() {
// Applies the same mac and name filter, narrowed to one stored type text. If NULL is bound,
// type=NULL is false for every row and nothing is removed.
final String _query = "delete from Device where mac = '00:00:00:00:00:00' and (name like '%دموی%' or name like '%Demo%') and type=?";
return _query;
}
};
this.deleteUnknownStatement = new SharedSQLiteStatement(database) {
@Override
public String createQuery() {
// Compares against literal text, so it removes only rows whose stored type text is exactly that
// string, whatever their mac or name. It agrees with typeConverter only as long as the converter
// writes that same text.
final String _query = "delete from Device where type='UNKNOWN'";
return _query;
}
};
}

// Columns missing from the cursor are skipped, so raw queries may select a subset.
private Device deviceFromCursor(final Cursor cursor) {
// Column indices are looked up by name on every call. This is what lets queryList accept a cursor
// whose columns come in any order.
final int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "id");
final int _cursorIndexOfOrder = CursorUtil.getColumnIndex(cursor, "order");
final int _cursorIndexOfName = CursorUtil.getColumnIndex(cursor, "name");
final int _cursorIndexOfSsid = CursorUtil.getColumnIndex(cursor, "ssid");
final int _cursorIndexOfMac = CursorUtil.getColumnIndex(cursor, "mac");
final int _cursorIndexOfWifiSecurity = CursorUtil.getColumnIndex(cursor, "wifi_security");
final int _cursorIndexOfPassword = CursorUtil.getColumnIndex(cursor, "password");
final int _cursorIndexOfType = CursorUtil.getColumnIndex(cursor, "type");
final int _cursorIndexOfSimilarType = CursorUtil.getColumnIndex(cursor, "is_similar_type");
final int _cursorIndexOfCtrlType = CursorUtil.getColumnIndex(cursor, "ctrl_type");
final int _cursorIndexOfVersion = CursorUtil.getColumnIndex(cursor, "version");
final int _cursorIndexOfChannels = CursorUtil.getColumnIndex(cursor, "channels");
final int _cursorIndexOfApState = CursorUtil.getColumnIndex(cursor, "ap_state");
final int _cursorIndexOfCaptive = CursorUtil.getColumnIndex(cursor, "captive");
final int _cursorIndexOfFlags = CursorUtil.getColumnIndex(cursor, "flags");
final int _cursorIndexOfModemsId = CursorUtil.getColumnIndex(cursor, "modems_id");
final int _cursorIndexOfMqttUsername = CursorUtil.getColumnIndex(cursor, "mqtt_username");
final int _cursorIndexOfMqttPassword = CursorUtil.getColumnIndex(cursor, "mqtt_password");
final int _cursorIndexOfHash = CursorUtil.getColumnIndex(cursor, "hash");
final int _cursorIndexOfCreatedTs = CursorUtil.getColumnIndex(cursor, "created_ts");
final int _cursorIndexOfBackgroundColor = CursorUtil.getColumnIndex(cursor, "bg_color");
final int _cursorIndexOfConnName = CursorUtil.getColumnIndex(cursor, "conn_name");
final int _cursorIndexOfConnType = CursorUtil.getColumnIndex(cursor, "conn_type");
final int _cursorIndexOfConnIp = CursorUtil.getColumnIndex(cursor, "conn_ip");
final int _cursorIndexOfState = CursorUtil.getColumnIndex(cursor, "state");
final Device _item;
// Starts from a default Device. A field whose column is missing from the cursor keeps whatever
// value the no-argument constructor gave it.
_item = new Device();
// id and order are read as int with no NULL check, because the model holds them as primitives.
if (_cursorIndexOfId != -1) {
final int _tmpId;
_tmpId = cursor.getInt(_cursorIndexOfId);
_item.setId(_tmpId);
}
if (_cursorIndexOfOrder != -1) {
final int _tmpOrder;
_tmpOrder = cursor.getInt(_cursorIndexOfOrder);
_item.setOrder(_tmpOrder);
}
if (_cursorIndexOfName != -1) {
final String _tmpName;
if (cursor.isNull(_cursorIndexOfName)) {
_tmpName = null;
} else {
_tmpName = cursor.getString(_cursorIndexOfName);
}
_item.setName(_tmpName);
}
if (_cursorIndexOfSsid != -1) {
final String _tmpSsid;
if (cursor.isNull(_cursorIndexOfSsid)) {
_tmpSsid = null;
} else {
_tmpSsid = cursor.getString(_cursorIndexOfSsid);
}
_item.setSsid(_tmpSsid);
}
if (_cursorIndexOfMac != -1) {
final String _tmpMac;
if (cursor.isNull(_cursorIndexOfMac)) {
_tmpMac = null;
} else {
_tmpMac = cursor.getString(_cursorIndexOfMac);
}
_item.setMac(_tmpMac);
}
if (_cursorIndexOfWifiSecurity != -1) {
final String _tmpWifiSecurity;
if (cursor.isNull(_cursorIndexOfWifiSecurity)) {
_tmpWifiSecurity = null;
} else {
_tmpWifiSecurity = cursor.getString(_cursorIndexOfWifiSecurity);
}
_item.setWifiSecurity(_tmpWifiSecurity);
}
if (_cursorIndexOfPassword != -1) {
final String _tmpPassword;
if (cursor.isNull(_cursorIndexOfPassword)) {
_tmpPassword = null;
} else {
_tmpPassword = cursor.getString(_cursorIndexOfPassword);
}
_item.setPassword(_tmpPassword);
}
// The text goes to the converter even when it is NULL, so the converter decides what a missing
// type becomes.
if (_cursorIndexOfType != -1) {
final DeviceType _tmpType;
final String _tmp;
if (cursor.isNull(_cursorIndexOfType)) {
_tmp = null;
} else {
_tmp = cursor.getString(_cursorIndexOfType);
}
_tmpType = this.typeConverter.fromDbValue(_tmp);
_item.setType(_tmpType);
}
// Reverses the insert-side encoding: NULL gives a null Boolean, and any non-zero integer, not only
// 1, gives true.
if (_cursorIndexOfSimilarType != -1) {
final Boolean _tmpIsSimilarType;
final Integer _tmp_1;
if (cursor.isNull(_cursorIndexOfSimilarType)) {
_tmp_1 = null;
} else {
_tmp_1 = cursor.getInt(_cursorIndexOfSimilarType);
}
if (_tmp_1 == null) {
_tmpIsSimilarType = null;
} else {
_tmpIsSimilarType = _tmp_1 != 0;
}
_item.setSimilarType(_tmpIsSimilarType);
}
if (_cursorIndexOfCtrlType != -1) {
final Integer _tmpCtrlType;
if (cursor.isNull(_cursorIndexOfCtrlType)) {
_tmpCtrlType = null;
} else {
_tmpCtrlType = cursor.getInt(_cursorIndexOfCtrlType);
}
_item.setCtrlType(_tmpCtrlType);
}
if (_cursorIndexOfVersion != -1) {
final Double _tmpVersion;
if (cursor.isNull(_cursorIndexOfVersion)) {
_tmpVersion = null;
} else {
_tmpVersion = cursor.getDouble(_cursorIndexOfVersion);
}
_item.setVersion(_tmpVersion);
}
if (_cursorIndexOfChannels != -1) {
final String _tmp_2;
if (cursor.isNull(_cursorIndexOfChannels)) {
_tmp_2 = null;
} else {
_tmp_2 = cursor.getString(_cursorIndexOfChannels);
}
_item.setChannels(this.channelsConverter.fromDbValue(_tmp_2));
}
if (_cursorIndexOfApState != -1) {
final Integer _tmpApState;
if (cursor.isNull(_cursorIndexOfApState)) {
_tmpApState = null;
} else {
_tmpApState = cursor.getInt(_cursorIndexOfApState);
}
_item.setApState(_tmpApState);
}
// captive has no NULL check. A stored 0 reads as false and any other integer reads as true.
if (_cursorIndexOfCaptive != -1) {
final boolean _tmpCaptive;
final int _tmp_3;
_tmp_3 = cursor.getInt(_cursorIndexOfCaptive);
_tmpCaptive = _tmp_3 != 0;
_item.setCaptive(_tmpCaptive);
}
if (_cursorIndexOfFlags != -1) {
final String _tmpFlagsValue;
if (cursor.isNull(_cursorIndexOfFlags)) {
_tmpFlagsValue = null;
} else {
_tmpFlagsValue = cursor.getString(_cursorIndexOfFlags);
}
_item.setFlags(this.flagsConverter.fromDbValue(_tmpFlagsValue));
}
if (_cursorIndexOfModemsId != -1) {
final String _tmp_4;
if (cursor.isNull(_cursorIndexOfModemsId)) {
_tmp_4 = null;
} else {
_tmp_4 = cursor.getString(_cursorIndexOfModemsId);
}
_item.setModemsId(this.modemsIdConverter.fromDbValue(_tmp_4));
}
if (_cursorIndexOfMqttUsername != -1) {
final String _tmpMqttUsername;
if (cursor.isNull(_cursorIndexOfMqttUsername)) {
_tmpMqttUsername = null;
} else {
_tmpMqttUsername = cursor.getString(_cursorIndexOfMqttUsername);
}
_item.setMqttUsername(_tmpMqttUsername);
}
if (_cursorIndexOfMqttPassword != -1) {
final String _tmpMqttPassword;
if (cursor.isNull(_cursorIndexOfMqttPassword)) {
_tmpMqttPassword = null;
} else {
_tmpMqttPassword = cursor.getString(_cursorIndexOfMqttPassword);
}
_item.setMqttPassword(_tmpMqttPassword);
}
if (_cursorIndexOfHash != -1) {
final String _tmpHash;
if (cursor.isNull(_cursorIndexOfHash)) {
_tmpHash = null;
} else {
_tmpHash = cursor.getString(_cursorIndexOfHash);
}
_item.setHash(_tmpHash);
}
// created_ts is read as a long, matching the bindLong used on insert; reading it as an int would
// cut off large timestamps.
if (_cursorIndexOfCreatedTs != -1) {
final long _tmpCreatedTs;
_tmpCreatedTs = cursor.getLong(_cursorIndexOfCreatedTs);
_item.setCreatedTs(_tmpCreatedTs);
}
if (_cursorIndexOfBackgroundColor != -1) {
final int _tmpBackgroundColor;
_tmpBackgroundColor = cursor.getInt(_cursorIndexOfBackgroundColor);
_item.setBackgroundColor(_tmpBackgroundColor);
}
if (_cursorIndexOfConnName != -1) {
final String _tmpConnName;
if (cursor.isNull(_cursorIndexOfConnName)) {
_tmpConnName = null;
} else {
_tmpConnName = cursor.getString(_cursorIndexOfConnName);
}
_item.setConnName(_tmpConnName);
}
if (_cursorIndexOfConnType != -1) {
final String _tmp_5;
if (cursor.isNull(_cursorIndexOfConnType)) {
_tmp_5 = null;
} else {
_tmp_5 = cursor.getString(_cursorIndexOfConnType);
}
_item.setConnType(this.connTypeConverter.fromDbValue(_tmp_5));
}
if (_cursorIndexOfConnIp != -1) {
final String _tmpConnIp;
if (cursor.isNull(_cursorIndexOfConnIp)) {
_tmpConnIp = null;
} else {
_tmpConnIp = cursor.getString(_cursorIndexOfConnIp);
}
_item.setConnIp(_tmpConnIp);
}
if (_cursorIndexOfState != -1) {
final String _tmp_6;
if (cursor.isNull(_cursorIndexOfState)) {
_tmp_6 = null;
} else {
_tmp_6 = cursor.getString(_cursorIndexOfState);
}
_item.setState(this.stateConverter.fromDbValue(_tmp_6));
}
return _item;
}

/**
 * Returns an empty list because every converter this DAO uses is created directly as a field of
 * the class.
 */
public static List<Class<?>> getRequiredConverters() {
return Collections.emptyList();
}

@Override
public List<Long> insertAll(final List<? extends Device> devices) {
// Throws at once when called on the main thread. Every blocking method in this class opens with
// the same check.
this.database.assertNotMainThread();
this.database.beginTransaction();
try {
// Returns one id per input device, in input order. A row that the ignore clause skipped gets -1
// instead of an id. For example, three devices where the second clashes with an existing key give
// a list such as 12, -1, 13.
List<Long> _result = this.insertIgnoreAdapter.insertAndReturnIdsList(devices);
// This is reached only after every insert has returned. If any insert throws, the endTransaction
// in finally rolls back the whole batch, so no partial batch is kept.
this.database.setTransactionSuccessful();
return _result;
} finally {
this.database.endTransaction();
}
}

/**
 * Runs a caller-built query and reads column 0 of the first row only; any further rows are
 * ignored. It returns null both when there are no rows and when that first value is NULL.
 */
@Override
protected Integer queryFirstInt(final SupportSQLiteQuery query) {
this.database.assertNotMainThread();
final Cursor cursor = DBUtil.query(this.database, query, false, null);
try {
final Integer _result;
if (cursor.moveToFirst()) {
final Integer _tmp;
if (cursor.isNull(0)) {
_tmp = null;
} else {
_tmp = cursor.getInt(0);
}
_result = _tmp;
} else {
_result = null;
}
return _result;
} finally {
cursor.close();
}
}

/**
 * Runs a caller-built query and maps each row through deviceFromCursor. The query may therefore
 * select only some columns or add unrelated ones. An empty result gives an empty list, never null.
 */
@Override
protected List<Device> queryList(final SupportSQLiteQuery query) {
this.database.assertNotMainThread();
final Cursor cursor = DBUtil.query(this.database, query, false, null);
try {
// The list is sized from the row count up front. moveToNext then starts from before the first row
// and visits each row once.
final List<Device> _result = new ArrayList<Device>(cursor.getCount());
while(cursor.moveToNext()) {
final Device _item;
_item = deviceFromCursor(cursor);
_result.add(_item);
}
return _result;
} finally {
cursor.close();
}
}

/**
 * Returns LiveData that reruns the full ordered SELECT whenever Room's invalidation tracker
 * reports a change to the Device table while the LiveData is observed. Every write through this
 * DAO therefore leads to a fresh list. The false argument means the query does not run inside a
 * transaction.
 */
@Override
public LiveData<List<Device>> observeDevices() {
// Rows sort by order first and by id second. For orders 2, 1 and 1 on ids 5, 7 and 3, the list
// comes back as id 3, then id 7, then id 5.
final String _sql = "SELECT * FROM Device ORDER BY `order`, id";
final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
return this.database.getInvalidationTracker().createLiveData(new String[]{"Device"}, false, new Callable<List<Device>>() {
@Override
public List<Device> call() throws Exception {
final Cursor cursor = DBUtil.query(DeviceDaoImpl.this.database, _statement, false, null);
try {
// Unlike in deviceFromCursor, a missing column here throws instead of being skipped. SELECT *
// supplies every one of them as long as the table has these columns.
final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(cursor, "order");
final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(cursor, "ssid");
final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(cursor, "mac");
final int _cursorIndexOfWifiSecurity = CursorUtil.getColumnIndexOrThrow(cursor, "wifi_security");
final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(cursor, "password");
final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
final int _cursorIndexOfSimilarType = CursorUtil.getColumnIndexOrThrow(cursor, "is_similar_type");
final int _cursorIndexOfCtrlType = CursorUtil.getColumnIndexOrThrow(cursor, "ctrl_type");
final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(cursor, "version");
final int _cursorIndexOfChannels = CursorUtil.getColumnIndexOrThrow(cursor, "channels");
final int _cursorIndexOfApState = CursorUtil.getColumnIndexOrThrow(cursor, "ap_state");
final int _cursorIndexOfCaptive = CursorUtil.getColumnIndexOrThrow(cursor, "captive");
final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
final int _cursorIndexOfModemsId = CursorUtil.getColumnIndexOrThrow(cursor, "modems_id");
final int _cursorIndexOfMqttUsername = CursorUtil.getColumnIndexOrThrow(cursor, "mqtt_username");
final int _cursorIndexOfMqttPassword = CursorUtil.getColumnIndexOrThrow(cursor, "mqtt_password");
final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
final int _cursorIndexOfCreatedTs = CursorUtil.getColumnIndexOrThrow(cursor, "created_ts");
final int _cursorIndexOfBackgroundColor = CursorUtil.getColumnIndexOrThrow(cursor, "bg_color");
final int _cursorIndexOfConnName = CursorUtil.getColumnIndexOrThrow(cursor, "conn_name");
final int _cursorIndexOfConnType = CursorUtil.getColumnIndexOrThrow(cursor, "conn_type");
final int _cursorIndexOfConnIp = CursorUtil.getColumnIndexOrThrow(cursor, "conn_ip");
final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
final List<Device> _result = new ArrayList<Device>(cursor.getCount());
// Each row is mapped field by field in the same order as deviceFromCursor, but the column indices
// are resolved once before the loop instead of once per row.
while(cursor.moveToNext()) {
final Device _item;
_item = new Device();
final int _tmpId;
_tmpId = cursor.getInt(_cursorIndexOfId);
_item.setId(_tmpId);
final int _tmpOrder;
_tmpOrder = cursor.getInt(_cursorIndexOfOrder);
_item.setOrder(_tmpOrder);
final String _tmpName;
if (cursor.isNull(_cursorIndexOfName)) {
_tmpName = null;
} else {
_tmpName = cursor.getString(_cursorIndexOfName);
}
_item.setName(_tmpName);
final String _tmpSsid;
if (cursor.isNull(_cursorIndexOfSsid)) {
_tmpSsid = null;
} else {
_tmpSsid = cursor.getString(_cursorIndexOfSsid);
}
_item.setSsid(_tmpSsid);
final String _tmpMac;
if (cursor.isNull(_cursorIndexOfMac)) {
_tmpMac = null;
} else {
_tmpMac = cursor.getString(_cursorIndexOfMac);
}
_item.setMac(_tmpMac);
final String _tmpWifiSecurity;
if (cursor.isNull(_cursorIndexOfWifiSecurity)) {
_tmpWifiSecurity = null;
} else {
_tmpWifiSecurity = cursor.getString(_cursorIndexOfWifiSecurity);
}
_item.setWifiSecurity(_tmpWifiSecurity);
final String _tmpPassword;
if (cursor.isNull(_cursorIndexOfPassword)) {
_tmpPassword = null;
} else {
_tmpPassword = cursor.getString(_cursorIndexOfPassword);
}
_item.setPassword(_tmpPassword);
final DeviceType _tmpType;
final String _tmp;
if (cursor.isNull(_cursorIndexOfType)) {
_tmp = null;
} else {
_tmp = cursor.getString(_cursorIndexOfType);
}
_tmpType = DeviceDaoImpl.this.typeConverter.fromDbValue(_tmp);
_item.setType(_tmpType);
final Boolean _tmpIsSimilarType;
final Integer _tmp_1;
if (cursor.isNull(_cursorIndexOfSimilarType)) {
_tmp_1 = null;
} else {
_tmp_1 = cursor.getInt(_cursorIndexOfSimilarType);
}
if (_tmp_1 == null) {
_tmpIsSimilarType = null;
} else {
_tmpIsSimilarType = _tmp_1 != 0;
}
_item.setSimilarType(_tmpIsSimilarType);
final Integer _tmpCtrlType;
if (cursor.isNull(_cursorIndexOfCtrlType)) {
_tmpCtrlType = null;
} else {
_tmpCtrlType = cursor.getInt(_cursorIndexOfCtrlType);
}
_item.setCtrlType(_tmpCtrlType);
final Double _tmpVersion;
if (cursor.isNull(_cursorIndexOfVersion)) {
_tmpVersion = null;
} else {
_tmpVersion = cursor.getDouble(_cursorIndexOfVersion);
}
_item.setVersion(_tmpVersion);
final String _tmp_2;
if (cursor.isNull(_cursorIndexOfChannels)) {
_tmp_2 = null;
} else {
_tmp_2 = cursor.getString(_cursorIndexOfChannels);
}
_item.setChannels(DeviceDaoImpl.this.channelsConverter.fromDbValue(_tmp_2));
final Integer _tmpApState;
if (cursor.isNull(_cursorIndexOfApState)) {
_tmpApState = null;
} else {
_tmpApState = cursor.getInt(_cursorIndexOfApState);
}
_item.setApState(_tmpApState);
final boolean _tmpCaptive;
final int _tmp_3;
_tmp_3 = cursor.getInt(_cursorIndexOfCaptive);
_tmpCaptive = _tmp_3 != 0;
_item.setCaptive(_tmpCaptive);
final String _tmpFlagsValue;
if (cursor.isNull(_cursorIndexOfFlags)) {
_tmpFlagsValue = null;
} else {
_tmpFlagsValue = cursor.getString(_cursorIndexOfFlags);
}
_item.setFlags(DeviceDaoImpl.this.flagsConverter.fromDbValue(_tmpFlagsValue));
final String _tmp_4;
if (cursor.isNull(_cursorIndexOfModemsId)) {
_tmp_4 = null;
} else {
_tmp_4 = cursor.getString(_cursorIndexOfModemsId);
}
_item.setModemsId(DeviceDaoImpl.this.modemsIdConverter.fromDbValue(_tmp_4));
final String _tmpMqttUsername;
if (cursor.isNull(_cursorIndexOfMqttUsername)) {
_tmpMqttUsername = null;
} else {
_tmpMqttUsername = cursor.getString(_cursorIndexOfMqttUsername);
}
_item.setMqttUsername(_tmpMqttUsername);
final String _tmpMqttPassword;
if (cursor.isNull(_cursorIndexOfMqttPassword)) {
_tmpMqttPassword = null;
} else {
_tmpMqttPassword = cursor.getString(_cursorIndexOfMqttPassword);
}
_item.setMqttPassword(_tmpMqttPassword);
final String _tmpHash;
if (cursor.isNull(_cursorIndexOfHash)) {
_tmpHash = null;
} else {
_tmpHash = cursor.getString(_cursorIndexOfHash);
}
_item.setHash(_tmpHash);
final long _tmpCreatedTs;
_tmpCreatedTs = cursor.getLong(_cursorIndexOfCreatedTs);
_item.setCreatedTs(_tmpCreatedTs);
final int _tmpBackgroundColor;
_tmpBackgroundColor = cursor.getInt(_cursorIndexOfBackgroundColor);
_item.setBackgroundColor(_tmpBackgroundColor);
final String _tmpConnName;
if (cursor.isNull(_cursorIndexOfConnName)) {
_tmpConnName = null;
} else {
_tmpConnName = cursor.getString(_cursorIndexOfConnName);
}
_item.setConnName(_tmpConnName);
final String _tmp_5;
if (cursor.isNull(_cursorIndexOfConnType)) {
_tmp_5 = null;
} else {
_tmp_5 = cursor.getString(_cursorIndexOfConnType);
}
_item.setConnType(DeviceDaoImpl.this.connTypeConverter.fromDbValue(_tmp_5));
final String _tmpConnIp;
if (cursor.isNull(_cursorIndexOfConnIp)) {
_tmpConnIp = null;
} else {
_tmpConnIp = cursor.getString(_cursorIndexOfConnIp);
}
_item.setConnIp(_tmpConnIp);
final String _tmp_6;
if (cursor.isNull(_cursorIndexOfState)) {
_tmp_6 = null;
} else {
_tmp_6 = cursor.getString(_cursorIndexOfState);
}
_item.setState(DeviceDaoImpl.this.stateConverter.fromDbValue(_tmp_6));
_result.add(_item);
}
return _result;
} finally {
cursor.close();
}
}

// The pooled query is released only when the callable itself is finalized, not after each run,
// because the LiveData reuses the same query on every refresh.
@Override
protected void finalize() {
_statement.release();
}
});
}

/**
 * Suspending form of the same ordered SELECT. CoroutinesRoom.execute runs the callable and resumes
 * the continuation with the list. The Object return type follows the Kotlin convention for
 * functions that may suspend.
 */
@Override
public Object loadDevices(final Continuation<? super List<Device>> $completion) {
final String _sql = "SELECT * FROM Device ORDER BY `order`, id";
final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
// The false argument runs the callable outside a transaction. The cancellation signal created just
// above goes to CoroutinesRoom.execute along with the continuation.
return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<Device>>() {
  @Override
  public List<Device> call() throws Exception {
    final Cursor cursor = DBUtil.query(DeviceDaoImpl.this.database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(cursor, "order");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(cursor, "ssid");
      final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(cursor, "mac");
      final int _cursorIndexOfWifiSecurity = CursorUtil.getColumnIndexOrThrow(cursor, "wifi_security");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(cursor, "password");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
      final int _cursorIndexOfSimilarType = CursorUtil.getColumnIndexOrThrow(cursor, "is_similar_type");
      final int _cursorIndexOfCtrlType = CursorUtil.getColumnIndexOrThrow(cursor, "ctrl_type");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(cursor, "version");
      final int _cursorIndexOfChannels = CursorUtil.getColumnIndexOrThrow(cursor, "channels");
      final int _cursorIndexOfApState = CursorUtil.getColumnIndexOrThrow(cursor, "ap_state");
      final int _cursorIndexOfCaptive = CursorUtil.getColumnIndexOrThrow(cursor, "captive");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
      final int _cursorIndexOfModemsId = CursorUtil.getColumnIndexOrThrow(cursor, "modems_id");
      final int _cursorIndexOfMqttUsername = CursorUtil.getColumnIndexOrThrow(cursor, "mqtt_username");
      final int _cursorIndexOfMqttPassword = CursorUtil.getColumnIndexOrThrow(cursor, "mqtt_password");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
      final int _cursorIndexOfCreatedTs = CursorUtil.getColumnIndexOrThrow(cursor, "created_ts");
      final int _cursorIndexOfBackgroundColor = CursorUtil.getColumnIndexOrThrow(cursor, "bg_color");
      final int _cursorIndexOfConnName = CursorUtil.getColumnIndexOrThrow(cursor, "conn_name");
      final int _cursorIndexOfConnType = CursorUtil.getColumnIndexOrThrow(cursor, "conn_type");
      final int _cursorIndexOfConnIp = CursorUtil.getColumnIndexOrThrow(cursor, "conn_ip");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
      final List<Device> _result = new ArrayList<Device>(cursor.getCount());
      while(cursor.moveToNext()) {
        final Device _item;
        _item = new Device();
        final int _tmpId;
        _tmpId = cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpOrder;
        _tmpOrder = cursor.getInt(_cursorIndexOfOrder);
        _item.setOrder(_tmpOrder);
        final String _tmpName;
        if (cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpSsid;
        if (cursor.isNull(_cursorIndexOfSsid)) {
          _tmpSsid = null;
        } else {
          _tmpSsid = cursor.getString(_cursorIndexOfSsid);
        }
        _item.setSsid(_tmpSsid);
        final String _tmpMac;
        if (cursor.isNull(_cursorIndexOfMac)) {
          _tmpMac = null;
        } else {
          _tmpMac = cursor.getString(_cursorIndexOfMac);
        }
        _item.setMac(_tmpMac);
        final String _tmpWifiSecurity;
        if (cursor.isNull(_cursorIndexOfWifiSecurity)) {
          _tmpWifiSecurity = null;
        } else {
          _tmpWifiSecurity = cursor.getString(_cursorIndexOfWifiSecurity);
        }
        _item.setWifiSecurity(_tmpWifiSecurity);
        final String _tmpPassword;
        if (cursor.isNull(_cursorIndexOfPassword)) {
          _tmpPassword = null;
        } else {
          _tmpPassword = cursor.getString(_cursorIndexOfPassword);
        }
        _item.setPassword(_tmpPassword);
        final DeviceType _tmpType;
        final String _tmp;
        if (cursor.isNull(_cursorIndexOfType)) {
          _tmp = null;
        } else {
          _tmp = cursor.getString(_cursorIndexOfType);
        }
        _tmpType = DeviceDaoImpl.this.typeConverter.fromDbValue(_tmp);
        _item.setType(_tmpType);
        final Boolean _tmpIsSimilarType;
        final Integer _tmp_1;
        if (cursor.isNull(_cursorIndexOfSimilarType)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = cursor.getInt(_cursorIndexOfSimilarType);
        }
        if (_tmp_1 == null) {
          _tmpIsSimilarType = null;
        } else {
          _tmpIsSimilarType = _tmp_1 != 0;
        }
        _item.setSimilarType(_tmpIsSimilarType);
        final Integer _tmpCtrlType;
        if (cursor.isNull(_cursorIndexOfCtrlType)) {
          _tmpCtrlType = null;
        } else {
          _tmpCtrlType = cursor.getInt(_cursorIndexOfCtrlType);
        }
        _item.setCtrlType(_tmpCtrlType);
        final Double _tmpVersion;
        if (cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = cursor.getDouble(_cursorIndexOfVersion);
        }
        _item.setVersion(_tmpVersion);
        final String _tmp_2;
        if (cursor.isNull(_cursorIndexOfChannels)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = cursor.getString(_cursorIndexOfChannels);
        }
        _item.setChannels(DeviceDaoImpl.this.channelsConverter.fromDbValue(_tmp_2));
        final Integer _tmpApState;
        if (cursor.isNull(_cursorIndexOfApState)) {
          _tmpApState = null;
        } else {
          _tmpApState = cursor.getInt(_cursorIndexOfApState);
        }
        _item.setApState(_tmpApState);
        final boolean _tmpCaptive;
        final int _tmp_3;
        _tmp_3 = cursor.getInt(_cursorIndexOfCaptive);
        _tmpCaptive = _tmp_3 != 0;
        _item.setCaptive(_tmpCaptive);
        final String _tmpFlagsValue;
        if (cursor.isNull(_cursorIndexOfFlags)) {
          _tmpFlagsValue = null;
        } else {
          _tmpFlagsValue = cursor.getString(_cursorIndexOfFlags);
        }
        _item.setFlags(DeviceDaoImpl.this.flagsConverter.fromDbValue(_tmpFlagsValue));
        final String _tmp_4;
        if (cursor.isNull(_cursorIndexOfModemsId)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = cursor.getString(_cursorIndexOfModemsId);
        }
        _item.setModemsId(DeviceDaoImpl.this.modemsIdConverter.fromDbValue(_tmp_4));
        final String _tmpMqttUsername;
        if (cursor.isNull(_cursorIndexOfMqttUsername)) {
          _tmpMqttUsername = null;
        } else {
          _tmpMqttUsername = cursor.getString(_cursorIndexOfMqttUsername);
        }
        _item.setMqttUsername(_tmpMqttUsername);
        final String _tmpMqttPassword;
        if (cursor.isNull(_cursorIndexOfMqttPassword)) {
          _tmpMqttPassword = null;
        } else {
          _tmpMqttPassword = cursor.getString(_cursorIndexOfMqttPassword);
        }
        _item.setMqttPassword(_tmpMqttPassword);
        final String _tmpHash;
        if (cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = cursor.getString(_cursorIndexOfHash);
        }
        _item.setHash(_tmpHash);
        final long _tmpCreatedTs;
        _tmpCreatedTs = cursor.getLong(_cursorIndexOfCreatedTs);
        _item.setCreatedTs(_tmpCreatedTs);
        final int _tmpBackgroundColor;
        _tmpBackgroundColor = cursor.getInt(_cursorIndexOfBackgroundColor);
        _item.setBackgroundColor(_tmpBackgroundColor);
        final String _tmpConnName;
        if (cursor.isNull(_cursorIndexOfConnName)) {
          _tmpConnName = null;
        } else {
          _tmpConnName = cursor.getString(_cursorIndexOfConnName);
        }
        _item.setConnName(_tmpConnName);
        final String _tmp_5;
        if (cursor.isNull(_cursorIndexOfConnType)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = cursor.getString(_cursorIndexOfConnType);
        }
        _item.setConnType(DeviceDaoImpl.this.connTypeConverter.fromDbValue(_tmp_5));
        final String _tmpConnIp;
        if (cursor.isNull(_cursorIndexOfConnIp)) {
          _tmpConnIp = null;
        } else {
          _tmpConnIp = cursor.getString(_cursorIndexOfConnIp);
        }
        _item.setConnIp(_tmpConnIp);
        final String _tmp_6;
        if (cursor.isNull(_cursorIndexOfState)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = cursor.getString(_cursorIndexOfState);
        }
        _item.setState(DeviceDaoImpl.this.stateConverter.fromDbValue(_tmp_6));
        _result.add(_item);
      }
      return _result;
    } finally {
      cursor.close();
      // Released after the single run, unlike in observeDevices, because this query runs only once
      // per call.
      _statement.release();
    }
  }
}, $completion);
}

/**
 * Blocking form of the same ordered SELECT, for callers that are already off the main thread. The
 * cursor and the pooled query are both released in finally, even if mapping a row throws.
 */
@Override
public List<Device> getDevices() {
final String _sql = "SELECT * FROM Device ORDER BY `order`, id";
final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
this.database.assertNotMainThread();
final Cursor cursor = DBUtil.query(this.database, _statement, false, null);
try {
final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(cursor, "order");
final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(cursor, "ssid");
final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(cursor, "mac");
final int _cursorIndexOfWifiSecurity = CursorUtil.getColumnIndexOrThrow(cursor, "wifi_security");
final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(cursor, "password");
final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
final int _cursorIndexOfSimilarType = CursorUtil.getColumnIndexOrThrow(cursor, "is_similar_type");
final int _cursorIndexOfCtrlType = CursorUtil.getColumnIndexOrThrow(cursor, "ctrl_type");
final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(cursor, "version");
final int _cursorIndexOfChannels = CursorUtil.getColumnIndexOrThrow(cursor, "channels");
final int _cursorIndexOfApState = CursorUtil.getColumnIndexOrThrow(cursor, "ap_state");
final int _cursorIndexOfCaptive = CursorUtil.getColumnIndexOrThrow(cursor, "captive");
final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
final int _cursorIndexOfModemsId = CursorUtil.getColumnIndexOrThrow(cursor, "modems_id");
final int _cursorIndexOfMqttUsername = CursorUtil.getColumnIndexOrThrow(cursor, "mqtt_username");
final int _cursorIndexOfMqttPassword = CursorUtil.getColumnIndexOrThrow(cursor, "mqtt_password");
final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
final int _cursorIndexOfCreatedTs = CursorUtil.getColumnIndexOrThrow(cursor, "created_ts");
final int _cursorIndexOfBackgroundColor = CursorUtil.getColumnIndexOrThrow(cursor, "bg_color");
final int _cursorIndexOfConnName = CursorUtil.getColumnIndexOrThrow(cursor, "conn_name");
final int _cursorIndexOfConnType = CursorUtil.getColumnIndexOrThrow(cursor, "conn_type");
final int _cursorIndexOfConnIp = CursorUtil.getColumnIndexOrThrow(cursor, "conn_ip");
final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
// An empty table gives an empty list, never null.
final List<Device> _result = new ArrayList<Device>(cursor.getCount());
while(cursor.moveToNext()) {
final Device _item;
_item = new Device();
final int _tmpId;
_tmpId = cursor.getInt(_cursorIndexOfId);
_item.setId(_tmpId);
final int _tmpOrder;
_tmpOrder = cursor.getInt(_cursorIndexOfOrder);
_item.setOrder(_tmpOrder);
final String _tmpName;
if (cursor.isNull(_cursorIndexOfName)) {
_tmpName = null;
} else {
_tmpName = cursor.getString(_cursorIndexOfName);
}
_item.setName(_tmpName);
final String _tmpSsid;
if (cursor.isNull(_cursorIndexOfSsid)) {
_tmpSsid = null;
} else {
_tmpSsid = cursor.getString(_cursorIndexOfSsid);
}
_item.setSsid(_tmpSsid);
final String _tmpMac;
if (cursor.isNull(_cursorIndexOfMac)) {
_tmpMac = null;
} else {
_tmpMac = cursor.getString(_cursorIndexOfMac);
}
_item.setMac(_tmpMac);
final String _tmpWifiSecurity;
if (cursor.isNull(_cursorIndexOfWifiSecurity)) {
_tmpWifiSecurity = null;
} else {
_tmpWifiSecurity = cursor.getString(_cursorIndexOfWifiSecurity);
}
_item.setWifiSecurity(_tmpWifiSecurity);
final String _tmpPassword;
if (cursor.isNull(_cursorIndexOfPassword)) {
_tmpPassword = null;
} else {
_tmpPassword = cursor.getString(_cursorIndexOfPassword);
}
_item.setPassword(_tmpPassword);
final DeviceType _tmpType;
final String _tmp;
if (cursor.isNull(_cursorIndexOfType)) {
_tmp = null;
} else {
_tmp = cursor.getString(_cursorIndexOfType);
}
_tmpType = this.typeConverter.fromDbValue(_tmp);
_item.setType(_tmpType);
final Boolean _tmpIsSimilarType;
final Integer _tmp_1;
if (cursor.isNull(_cursorIndexOfSimilarType)) {
_tmp_1 = null;
} else {
_tmp_1 = cursor.getInt(_cursorIndexOfSimilarType);
}
if (_tmp_1 == null) {
_tmpIsSimilarType = null;
} else {
_tmpIsSimilarType = _tmp_1 != 0;
}
_item.setSimilarType(_tmpIsSimilarType);
final Integer _tmpCtrlType;
if (cursor.isNull(_cursorIndexOfCtrlType)) {
_tmpCtrlType = null;
} else {
_tmpCtrlType = cursor.getInt(_cursorIndexOfCtrlType);
}
_item.setCtrlType(_tmpCtrlType);
final Double _tmpVersion;
if (cursor.isNull(_cursorIndexOfVersion)) {
_tmpVersion = null;
} else {
_tmpVersion = cursor.getDouble(_cursorIndexOfVersion);
}
_item.setVersion(_tmpVersion);
final String _tmp_2;
if (cursor.isNull(_cursorIndexOfChannels)) {
_tmp_2 = null;
} else {
_tmp_2 = cursor.getString(_cursorIndexOfChannels);
}
_item.setChannels(this.channelsConverter.fromDbValue(_tmp_2));
final Integer _tmpApState;
if (cursor.isNull(_cursorIndexOfApState)) {
_tmpApState = null;
} else {
_tmpApState = cursor.getInt(_cursorIndexOfApState);
}
_item.setApState(_tmpApState);
final boolean _tmpCaptive;
final int _tmp_3;
_tmp_3 = cursor.getInt(_cursorIndexOfCaptive);
_tmpCaptive = _tmp_3 != 0;
_item.setCaptive(_tmpCaptive);
final String _tmpFlagsValue;
if (cursor.isNull(_cursorIndexOfFlags)) {
_tmpFlagsValue = null;
} else {
_tmpFlagsValue = cursor.getString(_cursorIndexOfFlags);
}
_item.setFlags(this.flagsConverter.fromDbValue(_tmpFlagsValue));
final String _tmp_4;
if (cursor.isNull(_cursorIndexOfModemsId)) {
_tmp_4 = null;
} else {
_tmp_4 = cursor.getString(_cursorIndexOfModemsId);
}
_item.setModemsId(this.modemsIdConverter.fromDbValue(_tmp_4));
final String _tmpMqttUsername;
if (cursor.isNull(_cursorIndexOfMqttUsername)) {
_tmpMqttUsername = null;
} else {
_tmpMqttUsername = cursor.getString(_cursorIndexOfMqttUsername);
}
_item.setMqttUsername(_tmpMqttUsername);
final String _tmpMqttPassword;
if (cursor.isNull(_cursorIndexOfMqttPassword)) {
_tmpMqttPassword = null;
} else {
_tmpMqttPassword = cursor.getString(_cursorIndexOfMqttPassword);
}
_item.setMqttPassword(_tmpMqttPassword);
final String _tmpHash;
if (cursor.isNull(_cursorIndexOfHash)) {
_tmpHash = null;
} else {
_tmpHash = cursor.getString(_cursorIndexOfHash);
}
_item.setHash(_tmpHash);
final long _tmpCreatedTs;
_tmpCreatedTs = cursor.getLong(_cursorIndexOfCreatedTs);
_item.setCreatedTs(_tmpCreatedTs);
final int _tmpBackgroundColor;
_tmpBackgroundColor = cursor.getInt(_cursorIndexOfBackgroundColor);
_item.setBackgroundColor(_tmpBackgroundColor);
final String _tmpConnName;
if (cursor.isNull(_cursorIndexOfConnName)) {
_tmpConnName = null;
} else {
_tmpConnName = cursor.getString(_cursorIndexOfConnName);
}
_item.setConnName(_tmpConnName);
final String _tmp_5;
if (cursor.isNull(_cursorIndexOfConnType)) {
_tmp_5 = null;
} else {
_tmp_5 = cursor.getString(_cursorIndexOfConnType);
}
_item.setConnType(this.connTypeConverter.fromDbValue(_tmp_5));
final String _tmpConnIp;
if (cursor.isNull(_cursorIndexOfConnIp)) {
_tmpConnIp = null;
} else {
_tmpConnIp = cursor.getString(_cursorIndexOfConnIp);
}
_item.setConnIp(_tmpConnIp);
final String _tmp_6;
if (cursor.isNull(_cursorIndexOfState)) {
_tmp_6 = null;
} else {
_tmp_6 = cursor.getString(_cursorIndexOfState);
}
_item.setState(this.stateConverter.fromDbValue(_tmp_6));
_result.add(_item);
}
return _result;
} finally {
cursor.close();
_statement.release();
}
}

/**
 * Looks up one Device by its ssid column and returns null when no row matches. LIMIT 1 with no
 * ORDER BY means that, when several rows share an ssid, the query does not define which one comes
 * back.
 */
@Override
public Device findByIp(final String ssid) {
final String _sql = "SELECT * FROM Device WHERE ssid=? LIMIT 1";
final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
// A null ssid binds NULL, and ssid=NULL is never true in SQL. A null argument therefore always
// yields null, even when rows with a NULL ssid exist.
if (ssid == null) {
_statement.bindNull(1);
} else {
_statement.bindString(1, ssid);
}
this.database.assertNotMainThread();
final Cursor cursor = DBUtil.query(this.database, _statement, false, null);
try {
final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(cursor, "order");
final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(cursor, "ssid");
final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(cursor, "mac");
final int _cursorIndexOfWifiSecurity = CursorUtil.getColumnIndexOrThrow(cursor, "wifi_security");
final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(cursor, "password");
final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
final int _cursorIndexOfSimilarType = CursorUtil.getColumnIndexOrThrow(cursor, "is_similar_type");
final int _cursorIndexOfCtrlType = CursorUtil.getColumnIndexOrThrow(cursor, "ctrl_type");
final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(cursor, "version");
final int _cursorIndexOfChannels = CursorUtil.getColumnIndexOrThrow(cursor, "channels");
final int _cursorIndexOfApState = CursorUtil.getColumnIndexOrThrow(cursor, "ap_state");
final int _cursorIndexOfCaptive = CursorUtil.getColumnIndexOrThrow(cursor, "captive");
final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
final int _cursorIndexOfModemsId = CursorUtil.getColumnIndexOrThrow(cursor, "modems_id");
final int _cursorIndexOfMqttUsername = CursorUtil.getColumnIndexOrThrow(cursor, "mqtt_username");
final int _cursorIndexOfMqttPassword = CursorUtil.getColumnIndexOrThrow(cursor, "mqtt_password");
final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
final int _cursorIndexOfCreatedTs = CursorUtil.getColumnIndexOrThrow(cursor, "created_ts");
final int _cursorIndexOfBackgroundColor = CursorUtil.getColumnIndexOrThrow(cursor, "bg_color");
final int _cursorIndexOfConnName = CursorUtil.getColumnIndexOrThrow(cursor, "conn_name");
final int _cursorIndexOfConnType = CursorUtil.getColumnIndexOrThrow(cursor, "conn_type");
final int _cursorIndexOfConnIp = CursorUtil.getColumnIndexOrThrow(cursor, "conn_ip");
final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
final Device _result;
// Only the first row is mapped. An empty cursor takes the branch that returns null.
if (cursor.moveToFirst()) {
final Device _item;
_item = new Device();
final int _tmpId;
_tmpId = cursor.getInt(_cursorIndexOfId);
_item.setId(_tmpId);
final int _tmpOrder;
_tmpOrder = cursor.getInt(_cursorIndexOfOrder);
_item.setOrder(_tmpOrder);
final String _tmpName;
if (cursor.isNull(_cursorIndexOfName)) {
_tmpName = null;
} else {
_tmpName = cursor.getString(_cursorIndexOfName);
}
_item.setName(_tmpName);
final String _tmpSsid;
if (cursor.isNull(_cursorIndexOfSsid)) {
_tmpSsid = null;
} else {
_tmpSsid = cursor.getString(_cursorIndexOfSsid);
}
_item.setSsid(_tmpSsid);
final String _tmpMac;
if (cursor.isNull(_cursorIndexOfMac)) {
_tmpMac = null;
} else {
_tmpMac = cursor.getString(_cursorIndexOfMac);
}
_item.setMac(_tmpMac);
final String _tmpWifiSecurity;
if (cursor.isNull(_cursorIndexOfWifiSecurity)) {
_tmpWifiSecurity = null;
} else {
_tmpWifiSecurity = cursor.getString(_cursorIndexOfWifiSecurity);
}
_item.setWifiSecurity(_tmpWifiSecurity);
final String _tmpPassword;
if (cursor.isNull(_cursorIndexOfPassword)) {
_tmpPassword = null;
} else {
_tmpPassword = cursor.getString(_cursorIndexOfPassword);
}
_item.setPassword(_tmpPassword);
final DeviceType _tmpType;
final String _tmp;
if (cursor.isNull(_cursorIndexOfType)) {
_tmp = null;
} else {
_tmp = cursor.getString(_cursorIndexOfType);
}
_tmpType = this.typeConverter.fromDbValue(_tmp);
_item.setType(_tmpType);
final Boolean _tmpIsSimilarType;
final Integer _tmp_1;
if (cursor.isNull(_cursorIndexOfSimilarType)) {
_tmp_1 = null;
} else {
_tmp_1 = cursor.getInt(_cursorIndexOfSimilarType);
}
if (_tmp_1 == null) {
_tmpIsSimilarType = null;
} else {
_tmpIsSimilarType = _tmp_1 != 0;
}
_item.setSimilarType(_tmpIsSimilarType);
final Integer _tmpCtrlType;
if (cursor.isNull(_cursorIndexOfCtrlType)) {
_tmpCtrlType = null;
} else {
_tmpCtrlType = cursor.getInt(_cursorIndexOfCtrlType);
}
_item.setCtrlType(_tmpCtrlType);
final Double _tmpVersion;
if (cursor.isNull(_cursorIndexOfVersion)) {
_tmpVersion = null;
} else {
_tmpVersion = cursor.getDouble(_cursorIndexOfVersion);
}
_item.setVersion(_tmpVersion);
final String _tmp_2;
if (cursor.isNull(_cursorIndexOfChannels)) {
_tmp_2 = null;
} else {
_tmp_2 = cursor.getString(_cursorIndexOfChannels);
}
_item.setChannels(this.channelsConverter.fromDbValue(_tmp_2));
final Integer _tmpApState;
if (cursor.isNull(_cursorIndexOfApState)) {
_tmpApState = null;
} else {
_tmpApState = cursor.getInt(_cursorIndexOfApState);
}
_item.setApState(_tmpApState);
final boolean _tmpCaptive;
final int _tmp_3;
_tmp_3 = cursor.getInt(_cursorIndexOfCaptive);
_tmpCaptive = _tmp_3 != 0;
_item.setCaptive(_tmpCaptive);
final String _tmpFlagsValue;
if (cursor.isNull(_cursorIndexOfFlags)) {
_tmpFlagsValue = null;
} else {
_tmpFlagsValue = cursor.getString(_cursorIndexOfFlags);
}
_item.setFlags(this.flagsConverter.fromDbValue(_tmpFlagsValue));
final String _tmp_4;
if (cursor.isNull(_cursorIndexOfModemsId)) {
_tmp_4 = null;
} else {
_tmp_4 = cursor.getString(_cursorIndexOfModemsId);
}
_item.setModemsId(this.modemsIdConverter.fromDbValue(_tmp_4));
final String _tmpMqttUsername;
if (cursor.isNull(_cursorIndexOfMqttUsername)) {
_tmpMqttUsername = null;
} else {
_tmpMqttUsername = cursor.getString(_cursorIndexOfMqttUsername);
}
_item.setMqttUsername(_tmpMqttUsername);
final String _tmpMqttPassword;
if (cursor.isNull(_cursorIndexOfMqttPassword)) {
_tmpMqttPassword = null;
} else {
_tmpMqttPassword = cursor.getString(_cursorIndexOfMqttPassword);
}
_item.setMqttPassword(_tmpMqttPassword);
final String _tmpHash;
if (cursor.isNull(_cursorIndexOfHash)) {
_tmpHash = null;
} else {
_tmpHash = cursor.getString(_cursorIndexOfHash);
}
_item.setHash(_tmpHash);
final long _tmpCreatedTs;
_tmpCreatedTs = cursor.getLong(_cursorIndexOfCreatedTs);
_item.setCreatedTs(_tmpCreatedTs);
final int _tmpBackgroundColor;
_tmpBackgroundColor = cursor.getInt(_cursorIndexOfBackgroundColor);
_item.setBackgroundColor(_tmpBackgroundColor);
final String _tmpConnName;
if (cursor.isNull(_cursorIndexOfConnName)) {
_tmpConnName = null;
} else {
_tmpConnName = cursor.getString(_cursorIndexOfConnName);
}
_item.setConnName(_tmpConnName);
final String _tmp_5;
if (cursor.isNull(_cursorIndexOfConnType)) {
_tmp_5 = null;
} else {
_tmp_5 = cursor.getString(_cursorIndexOfConnType);
}
_item.setConnType(this.connTypeConverter.fromDbValue(_tmp_5));
final String _tmpConnIp;
if (cursor.isNull(_cursorIndexOfConnIp)) {
_tmpConnIp = null;
} else {
_tmpConnIp = cursor.getString(_cursorIndexOfConnIp);
}
_item.setConnIp(_tmpConnIp);
final String _tmp_6;
if (cursor.isNull(_cursorIndexOfState)) {
_tmp_6 = null;
} else {
_tmp_6 = cursor.getString(_cursorIndexOfState);
}
_item.setState(this.stateConverter.fromDbValue(_tmp_6));
_result = _item;
} else {
_result = null;
}
return _result;
} finally {
cursor.close();
_statement.release();
}
}

/**
 * Writes the given order into the row whose id equals the second argument and returns the number
 * of rows changed. The result is 0 when no row has that id.
 */
@Override
public int countDevices(final int order, final int id) {
this.database.assertNotMainThread();
// The shared statement is acquired and bound before the transaction opens. The outer finally
// releases it even when the update throws, so it can be handed out again.
final SupportSQLiteStatement _stmt = this.updateOrderStatement.acquire();
int _argIndex = 1;
_stmt.bindLong(_argIndex, order);
_argIndex = 2;
_stmt.bindLong(_argIndex, id);
try {
this.database.beginTransaction();
try {
// executeUpdateDelete returns the number of rows the UPDATE touched, and that count becomes the
// method's result.
final int _result = _stmt.executeUpdateDelete();
this.database.setTransactionSuccessful();
return _result;
} finally {
this.database.endTransaction();
}
} finally {
this.updateOrderStatement.release(_stmt);
}
}

/**
 * Deletes the rows whose id equals device.getId() and returns how many were removed. The rest of
 * the Device is not read.
 */
@Override
public int delete(final Device device) {
this.database.assertNotMainThread();
this.database.beginTransaction();
try {
int _total = 0;
_total += this.deleteAdapter.handle(device);
this.database.setTransactionSuccessful();
return _total;
} finally {
this.database.endTransaction();
}
}

@Override
public int deleteList(final List<? extends Device> devices) {
this.database.assertNotMainThread();
this.database.beginTransaction();
try {
int _total = 0;
// handleMultiple runs the id delete once for each element and adds up the counts. For three
// devices of which one is already gone, the result is 2. A device listed twice counts once,
// because the second delete finds nothing. An empty list returns 0.
_total += this.deleteAdapter.handleMultiple(devices);
this.database.setTransactionSuccessful();
return _total;
} finally {
this.database.endTransaction();
}
}

/**
 * Inserts one Device with OR IGNORE and returns the new row id. It returns -1 when the ignore
 * clause skipped the row because it clashed with an existing one.
 */
@Override
public long insert(final Device device) {
this.database.assertNotMainThread();
this.database.beginTransaction();
try {
long _result = this.insertIgnoreAdapter.insertAndReturnId(device);
this.database.setTransactionSuccessful();
return _result;
} finally {
this.database.endTransaction();
}
}

/**
 * Overwrites every column of the row whose id matches and returns the number of rows changed. A
 * result of 0 means no row had that id, and nothing is inserted in that case. A constraint
 * violation aborts the statement, and because setTransactionSuccessful is then skipped, the
 * transaction is rolled back.
 */
@Override
public int update(final Device device) {
this.database.assertNotMainThread();
this.database.beginTransaction();
try {
int _total = 0;
_total += this.updateAdapter.handle(device);
this.database.setTransactionSuccessful();
return _total;
} finally {
this.database.endTransaction();
}
}

/**
 * Inserts or overwrites one Device and returns its row id. Unlike insert, a clash does not yield
 * -1, because the old row is removed and this one takes its place.
 */
@Override
public long insertReplace(final Device device) {
this.database.assertNotMainThread();
this.database.beginTransaction();
try {
long _result = this.insertReplaceAdapter.insertAndReturnId(device);
this.database.setTransactionSuccessful();
return _result;
} finally {
this.database.endTransaction();
}
}

/**
 * Runs deleteDemoStatement with no arguments. It removes only rows that pass the mac and name
 * filter and keeps every other row.
 */
@Override
public void deleteAll() {
this.database.assertNotMainThread();
final SupportSQLiteStatement _stmt = this.deleteDemoStatement.acquire();
try {
this.database.beginTransaction();
try {
_stmt.executeUpdateDelete();
this.database.setTransactionSuccessful();
} finally {
this.database.endTransaction();
}
} finally {
this.deleteDemoStatement.release(_stmt);
}
}

/**
 * Removes rows that pass the mac and name filter and whose stored type equals the converter's text
 * for the given type.
 */
@Override
public void deleteByType(final DeviceType type) {
this.database.assertNotMainThread();
final SupportSQLiteStatement _stmt = this.deleteDemoByTypeStatement.acquire();
int _argIndex = 1;
// Converted with the same typeConverter that the inserts use, so the bound text matches what was
// stored. A null result binds NULL, and then nothing is deleted.
final String _tmp = this.typeConverter.toDbValue(type);
if (_tmp == null) {
_stmt.bindNull(_argIndex);
} else {
_stmt.bindString(_argIndex, _tmp);
}
try {
this.database.beginTransaction();
try {
_stmt.executeUpdateDelete();
this.database.setTransactionSuccessful();
} finally {
this.database.endTransaction();
}
} finally {
this.deleteDemoByTypeStatement.release(_stmt);
}
}

/**
 * Same filter as deleteByType, but it covers several types in one statement.
 */
@Override
public void deleteByTypes(final DeviceType[] type) {
this.database.assertNotMainThread();
// The IN list needs one placeholder for each array element, so this SQL cannot be a fixed shared
// statement. It is built and compiled on every call; for an array of three types the list becomes
// (?,?,?).
final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
_stringBuilder.append("delete from Device where mac = '00:00:00:00:00:00' and (name like '%دموی%' or name like '%Demo%') and type in (");
// type.length is read directly, so the array itself must not be null. An empty array produces in
// (), which SQLite accepts and which matches no row.
final int _inputSize = type.length;
StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
_stringBuilder.append(")");
final String _sql = _stringBuilder.toString();
final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
int _argIndex = 1;
// Binding follows the array order starting at position 1, matching the placeholders. A null
// element, or one the converter maps to null, binds NULL, and NULL never matches inside IN.
for (DeviceType _item : type) {
final String _tmp = this.typeConverter.toDbValue(_item);
if (_tmp == null) {
_stmt.bindNull(_argIndex);
} else {
_stmt.bindString(_argIndex, _tmp);
}
_argIndex++;
}
// Only the execution runs inside the transaction; the SQL is built and its arguments bound before
// the transaction opens.
this.database.beginTransaction();
try {
_stmt.executeUpdateDelete();
this.database.setTransactionSuccessful();
} finally {
this.database.endTransaction();
}
}

/**
 * Removes filtered rows whose age, measured from ts, reaches the threshold in
 * deleteDemoBeforeStatement. A ts earlier than a row's created_ts gives a negative difference, so
 * that row is kept.
 */
@Override
public void deleteOldDemos(final long ts) {
this.database.assertNotMainThread();
final SupportSQLiteStatement _stmt = this.deleteDemoBeforeStatement.acquire();
int _argIndex = 1;
// ts is the only argument and is bound as a long, the same type used to store created_ts.
_stmt.bindLong(_argIndex, ts);
try {
this.database.beginTransaction();
try {
_stmt.executeUpdateDelete();
this.database.setTransactionSuccessful();
} finally {
this.database.endTransaction();
}
} finally {
this.deleteDemoBeforeStatement.release(_stmt);
}
}

/**
 * Runs deleteUnknownStatement, which filters on type alone. Unlike deleteAll, it also removes
 * matching rows that have any other mac or any name.
 */
@Override
public void deleteDemos() {
this.database.assertNotMainThread();
final SupportSQLiteStatement _stmt = this.deleteUnknownStatement.acquire();
try {
this.database.beginTransaction();
try {
_stmt.executeUpdateDelete();
this.database.setTransactionSuccessful();
} finally {
this.database.endTransaction();
}
} finally {
this.deleteUnknownStatement.release(_stmt);
}
}
}
