/*
 * Reads and writes Modem rows that hold an id, an ssid and a pass. The constructor builds one
 * adapter per kind of write, and each write method runs a single adapter call inside its own
 * transaction. Insert adapters pass the id through nullif, so an id of 0 is stored as NULL.
 * queryFirstInt and queryList run caller-supplied queries mapped through readModem, while
 * findByName reads at most one row matched by ssid. The blocking methods call assertNotMainThread
 * first, so callers must stay off the main thread unless the database allows main-thread queries.
 */
package app.data.group;

import android.database.Cursor;

import com.brideto.data.local.db.models.Modem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
 * Rows are keyed by id alone. Every write runs between the same db calls, and db.endTransaction() sits in a
 * finally block so it also runs when the statement throws.
 */
public final class ModemDao2 extends ModemDao {
  /**
   * Every adapter is built against this same database, so the writes join the transactions the
   * methods open on it.
   */
  private final RoomDatabase db;
  private final EntityInsertionAdapter<Modem> insertIgnoreAdapter;
  private final EntityInsertionAdapter<Modem> insertAbortAdapter;
  private final EntityInsertionAdapter<Modem> insertReplaceAdapter;
  private final EntityDeletionOrUpdateAdapter<Modem> deleteAdapter;
  private final EntityDeletionOrUpdateAdapter<Modem> updateAdapter;
  private final SharedSQLiteStatement deleteBySsidStatement;
  public ModemDao2(final RoomDatabase __db) {
    this.db = __db;
    this.insertIgnoreAdapter = new EntityInsertionAdapter<Modem>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) yields NULL when the bound id is 0 and the id itself otherwise. For
        // example, id 0 is written as NULL, while id 7 is written as 7 and can then conflict with
        // an existing row 7.
        return "INSERT OR IGNORE INTO `Modem` (`id`,`ssid`,`pass`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Modem entity) {
        stmt.bindLong(1, entity.getId());
        // bindString does not accept null, so each nullable text field is checked first and
        // written as SQL NULL instead.
        if (entity.getSsid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getSsid());
        }
        if (entity.getPass() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getPass());
        }
      }
    };
    this.insertAbortAdapter = new EntityInsertionAdapter<Modem>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `Modem` (`id`,`ssid`,`pass`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Modem entity) {
        stmt.bindLong(1, entity.getId());
        if (entity.getSsid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getSsid());
        }
        if (entity.getPass() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getPass());
        }
      }
    };
    this.insertReplaceAdapter = new EntityInsertionAdapter<Modem>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `Modem` (`id`,`ssid`,`pass`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Modem entity) {
        stmt.bindLong(1, entity.getId());
        if (entity.getSsid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getSsid());
        }
        if (entity.getPass() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getPass());
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Modem>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `Modem` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Modem entity) {
        stmt.bindLong(1, entity.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Modem>(__db) {
      @Override
      protected String createQuery() {
        // The id is both written and matched, so the row keeps its id and takes the entity's ssid
        // and pass. OR ABORT makes a constraint failure throw, and update's transaction then rolls
        // back.
        return "UPDATE OR ABORT `Modem` SET `id` = ?,`ssid` = ?,`pass` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Modem entity) {
        stmt.bindLong(1, entity.getId());
        if (entity.getSsid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getSsid());
        }
        if (entity.getPass() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getPass());
        }
        stmt.bindLong(4, entity.getId());
      }
    };
    this.deleteBySsidStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from Modem where ssid=?";
        return _query;
      }
    };
  }

  // Only columns present in the cursor are copied into the modem.
  private Modem readModem(final Cursor cursor) {
    // Unlike findByName, a missing column is skipped rather than fatal. For example, SELECT ssid
    // FROM Modem yields Modems whose id and pass stay at whatever new Modem() set, and a NULL ssid
    // becomes null.
    final int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "id");
    final int _cursorIndexOfSsid = CursorUtil.getColumnIndex(cursor, "ssid");
    final int _cursorIndexOfPass = CursorUtil.getColumnIndex(cursor, "pass");
    final Modem _item;
    _item = new Modem();
    final int _tmpId;
    if (_cursorIndexOfId != -1) {
      _tmpId = cursor.getInt(_cursorIndexOfId);
      _item.setId(_tmpId);
    }
    final String _tmpSsid;
    if (_cursorIndexOfSsid != -1) {
      if (cursor.isNull(_cursorIndexOfSsid)) {
        _tmpSsid = null;
      } else {
        _tmpSsid = cursor.getString(_cursorIndexOfSsid);
      }
      _item.setSsid(_tmpSsid);
    }
    final String _tmpPass;
    if (_cursorIndexOfPass != -1) {
      if (cursor.isNull(_cursorIndexOfPass)) {
        _tmpPass = null;
      } else {
        _tmpPass = cursor.getString(_cursorIndexOfPass);
      }
      _item.setPass(_tmpPass);
    }
    return _item;
  }

  /**
   * Reports no converter classes, because the entity binds and reads only ints and strings.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }

  /**
   * All rows go in within one transaction, and the returned ids follow list order. An element that
   * OR IGNORE skips gets -1, and any thrown error rolls back every row from this call.
   */
  @Override
  public List<Long> insertAll(final List<? extends Modem> modem) {
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      final List<Long> _result = this.insertIgnoreAdapter.insertAndReturnIdsList(modem);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * Reads the first column of the first row only, and null means either no row or a NULL value.
   * For example, SELECT id FROM Modem WHERE ssid='x' with no match gives null.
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
  protected List<Modem> queryList(final SupportSQLiteQuery _statement) {
    this.db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final List<Modem> _result = new ArrayList<Modem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Modem _item;
        _item = this.readModem(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * A null ssid is bound as NULL, and SQL never treats ssid = NULL as true, so it always returns
   * null. When several rows share an ssid, LIMIT 1 without ORDER BY returns whichever row SQLite
   * reads first.
   */
  @Override
  public Modem findByName(final String ssid) {
    final String _sql = "SELECT * FROM Modem WHERE ssid=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ssid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ssid);
    }
    this.db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // These lookups throw if the result lacks a column, whereas readModem skips a missing one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfPass = CursorUtil.getColumnIndexOrThrow(_cursor, "pass");
      final Modem _result;
      if (_cursor.moveToFirst()) {
        _result = new Modem();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpSsid;
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _tmpSsid = null;
        } else {
          _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        }
        _result.setSsid(_tmpSsid);
        final String _tmpPass;
        if (_cursor.isNull(_cursorIndexOfPass)) {
          _tmpPass = null;
        } else {
          _tmpPass = _cursor.getString(_cursorIndexOfPass);
        }
        _result.setPass(_tmpPass);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the one-shot statement is released, and both happen whether or
      // not reading the row threw.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Only the id is bound, so the ssid and pass of the passed Modem do not affect which row goes. A
   * result of 0 means no row had that id.
   */
  @Override
  public int delete(final Modem modem) {
    int _result = 0;
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      _result += this.deleteAdapter.handle(modem);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * An id of 0 is inserted as NULL. A non-zero id that already exists makes OR IGNORE skip the
   * row, and -1 is returned.
   */
  @Override
  public long insert(final Modem modem) {
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      final long _result = this.insertIgnoreAdapter.insertAndReturnId(modem);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * Returns 1 when a row with the entity's id was rewritten and 0 when none matched.
   */
  @Override
  public int update(final Modem modem) {
    int _result = 0;
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      _result += this.updateAdapter.handle(modem);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * A Modem whose id already exists replaces that row instead of being skipped, so its ssid and
   * pass overwrite the stored ones.
   */
  @Override
  public long insertReplace(final Modem modem) {
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      final long _result = this.insertReplaceAdapter.insertAndReturnId(modem);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * Deletes each element by id within one transaction and adds up the counts. If one delete
   * throws, the earlier deletes from this call are rolled back.
   */
  @Override
  public int deleteList(final List<? extends Modem> modems) {
    int _result = 0;
    this.db.assertNotMainThread();
    this.db.beginTransaction();
    try {
      _result += this.deleteAdapter.handleMultiple(modems);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }
}
