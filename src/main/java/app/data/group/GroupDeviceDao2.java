/*
 * Reads and writes the GroupDevice table, whose rows link a group id to a device id. The
 * constructor builds one statement adapter per kind of write, each binding groupId and then
 * deviceId in the order of its placeholders, and the public write methods pass an entity or a list
 * through one of them. queryFirstInt and queryList run any SupportSQLiteQuery the caller supplies
 * and map its rows through readGroupDevice. observeByGroup instead hands the invalidation tracker
 * a callable that reruns a joined query. The blocking methods call assertNotMainThread first, so
 * they must run off the main thread unless the database allows main-thread queries.
 */
package app.data.group;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.brideto.data.local.db.models.GroupDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

/**
 * Rows are keyed by the (groupId, deviceId) pair. Every write runs between the same db calls, and
 * db.endTransaction() sits in a finally block so it also runs when the statement throws.
 */
public final class GroupDeviceDao2 extends GroupDeviceDao {
  /**
   * Every adapter and the shared statement are built against this same database, so their writes
   * join the transactions the methods open on it.
   */
  private final RoomDatabase db;
  private final EntityInsertionAdapter<GroupDevice> insertIgnoreAdapter;
  private final EntityInsertionAdapter<GroupDevice> insertAbortAdapter;
  private final EntityInsertionAdapter<GroupDevice> insertReplaceAdapter;
  private final EntityDeletionOrUpdateAdapter<GroupDevice> deleteAdapter;
  private final EntityDeletionOrUpdateAdapter<GroupDevice> updateAdapter;
  /**
   * Compiled once and reused: findDeviceIdInGroup acquires it, binds both ids, and must release it
   * afterwards so the next caller can take it.
   */
  private final SharedSQLiteStatement deleteStatement;
  public GroupDeviceDao2(final RoomDatabase __db) {
    this.db = __db;
    this.insertIgnoreAdapter = new EntityInsertionAdapter<GroupDevice>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `GroupDevice` (`groupId`,`deviceId`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final GroupDevice entity) {
        stmt.bindLong(1, entity.getGroupId());
        stmt.bindLong(2, entity.getDeviceId());
      }
    };
    this.insertAbortAdapter = new EntityInsertionAdapter<GroupDevice>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `GroupDevice` (`groupId`,`deviceId`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final GroupDevice entity) {
        stmt.bindLong(1, entity.getGroupId());
        stmt.bindLong(2, entity.getDeviceId());
      }
    };
    this.insertReplaceAdapter = new EntityInsertionAdapter<GroupDevice>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `GroupDevice` (`groupId`,`deviceId`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final GroupDevice entity) {
        stmt.bindLong(1, entity.getGroupId());
        stmt.bindLong(2, entity.getDeviceId());
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<GroupDevice>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `GroupDevice` WHERE `groupId` = ? AND `deviceId` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final GroupDevice entity) {
        stmt.bindLong(1, entity.getGroupId());
        stmt.bindLong(2, entity.getDeviceId());
      }
    };
    // The first two placeholders hold the new values and the last two select the row. Both come
    // from the same entity, so a matched row keeps its contents and the returned count only shows
    // whether the pair existed.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<GroupDevice>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `GroupDevice` SET `groupId` = ?,`deviceId` = ? WHERE `groupId` = ? AND `deviceId` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final GroupDevice entity) {
        stmt.bindLong(1, entity.getGroupId());
        stmt.bindLong(2, entity.getDeviceId());
        stmt.bindLong(3, entity.getGroupId());
        stmt.bindLong(4, entity.getDeviceId());
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `GroupDevice` WHERE groupId=? AND deviceId=?";
        return _query;
      }
    };
  }

  // Columns missing from the cursor fall back to 0.
  private GroupDevice readGroupDevice(final Cursor cursor) {
    // getColumnIndex returns -1 instead of throwing, which lets queryList map a result of any
    // shape. For example, SELECT groupId FROM GroupDevice with groupId 4 gives GroupDevice(4, 0).
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndex(cursor, "groupId");
    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndex(cursor, "deviceId");
    final GroupDevice _item;
    final int _tmpGroupId;
    if (_cursorIndexOfGroupId == -1) {
      _tmpGroupId = 0;
    } else {
      _tmpGroupId = cursor.getInt(_cursorIndexOfGroupId);
    }
    final int _tmpDeviceId;
    if (_cursorIndexOfDeviceId == -1) {
      _tmpDeviceId = 0;
    } else {
      _tmpDeviceId = cursor.getInt(_cursorIndexOfDeviceId);
    }
    _item = new GroupDevice(_tmpGroupId,_tmpDeviceId);
    return _item;
  }

  /**
   * Reports no converter classes, because the entity binds and reads only plain ints.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }

  /**
   * Inserts the whole list in one transaction and returns one row id per element, in list order.
   * With OR IGNORE, a row that conflicts with an existing one is skipped and reported as -1 rather
   * than thrown. Any other error skips setTransactionSuccessful, so endTransaction rolls back
   * every row from this call.
   */
  @Override
  public List<Long> insertAll(final List<? extends GroupDevice> devices) {
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      final List<Long> _result = this.insertIgnoreAdapter.insertAndReturnIdsList(devices);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * Reads only column 0 of the first row and returns null both for an empty result and for a NULL
   * value. For example, SELECT MAX(deviceId) on an empty table yields one NULL row and so null,
   * while SELECT COUNT(*) yields 0.
   */
  @Override
  protected Integer queryFirstInt(final SupportSQLiteQuery _statement) {
    this.db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final Integer _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * The list is presized from getCount, and the cursor is closed in finally even when mapping a
   * row throws.
   */
  @Override
  protected List<GroupDevice> queryList(final SupportSQLiteQuery _statement) {
    this.db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final List<GroupDevice> _result = new ArrayList<GroupDevice>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupDevice _item;
        _item = this.readGroupDevice(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // Removes the device from the group and returns the number of deleted rows.
  @Override
  public Integer findDeviceIdInGroup(final int groupid, final int deviceid) {
    this.db.assertNotMainThread();
    // The shared statement is bound before the transaction opens. The outer finally releases it
    // after endTransaction, so it goes back even when the delete throws. A result of 0 means no
    // row held that pair.
    final SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, groupid);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, deviceid);
    try {
      this.db.beginTransaction();
      try {
        final Integer _result = _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
        return _result;
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.deleteStatement.release(_stmt);
    }
  }

  /**
   * Returns at once without touching the database. The callable runs on Room's query executor
   * while the LiveData is observed, and again whenever GroupDevice, Group or Device changes, since
   * all three tables are listed.
   */
  @Override
  public LiveData<List<GroupDevice>> observeByGroup(final int groupid) {
    final String _sql = "SELECT * FROM GroupDevice INNER JOIN `Group` ON groupId=`Group`.id INNER JOIN `Device` on deviceId=`Device`.id WHERE groupId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupid);
    return this.db.getInvalidationTracker().createLiveData(new String[] {"GroupDevice","Group","Device"}, false, new Callable<List<GroupDevice>>() {
      @Override
      public List<GroupDevice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(GroupDeviceDao2.this.db, _statement, false, null);
        try {
          // These lookups throw if the join result lacks groupId or deviceId. The Group and Device
          // columns that SELECT * adds are never read.
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final List<GroupDevice> _result = new ArrayList<GroupDevice>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final GroupDevice _item;
            final int _tmpGroupId;
            _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
            final int _tmpDeviceId;
            _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
            _item = new GroupDevice(_tmpGroupId,_tmpDeviceId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is reused on every rerun, so it is released only when the callable itself
      // is collected, not after each read.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Matches on both ids and returns the number of rows removed, or 0 when the pair is absent.
   */
  @Override
  public int delete(final GroupDevice group) {
    int _result = 0;
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      _result += this.deleteAdapter.handle(group);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * Returns the new row id, or -1 when OR IGNORE skipped the row because it conflicts with an
   * existing one.
   */
  @Override
  public long insert(final GroupDevice group) {
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      final long _result = this.insertIgnoreAdapter.insertAndReturnId(group);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public int update(final GroupDevice groups) {
    int _result = 0;
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      _result += this.updateAdapter.handle(groups);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * With OR REPLACE, a conflicting row is deleted and the new one inserted. A conflict therefore
   * does not yield -1 here, and the returned id belongs to the fresh row.
   */
  @Override
  public long insertReplace(final GroupDevice group) {
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      final long _result = this.insertReplaceAdapter.insertAndReturnId(group);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * Deletes each element by its pair in one transaction and sums the counts. A duplicate in the
   * list adds 0 the second time, because its row is already gone.
   */
  @Override
  public int deleteList(final List<? extends GroupDevice> groupDevices) {
    int _result = 0;
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      _result += this.deleteAdapter.handleMultiple(groupDevices);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }
}
