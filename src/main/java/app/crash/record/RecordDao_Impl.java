/*
 * Stores and loads RecordEvent rows of the record table through Room. The constructor builds the
 * insertion adapter once, and save runs it inside a transaction. findById maps the first row whose
 * _id matches back to a RecordEvent.
 */
package app.crash.record;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room's implementation of RecordDao, written in the form room-compiler generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RecordDao_Impl implements RecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RecordEvent> __insertionAdapterOfRecordEvent;

  public RecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter prepares the statement and calls bind for each insert. Placeholders are 1-based
    // and must follow the column order in createQuery: _id, lastTime, totalCount, todayCount.
    this.__insertionAdapterOfRecordEvent = new EntityInsertionAdapter<RecordEvent>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a save that clashes with an existing unique key replaces the old row
        // instead of failing.
        return "INSERT OR REPLACE INTO `record` (`_id`,`lastTime`,`totalCount`,`todayCount`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecordEvent value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getLastTime());
        stmt.bindLong(3, value.getTotalCount());
        stmt.bindLong(4, value.getTodayCount());
      }
    };
  }

  @Override
  public void save(final RecordEvent event) {
    // Room throws here when called inside a suspending transaction, where blocking calls are not
    // allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecordEvent.insert(event);
      // Only this mark commits the insert; if insert throws, endTransaction in finally rolls it
      // back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RecordEvent findById(final int id) {
    final String _sql = "SELECT * FROM record WHERE _id = ?";
    // Takes a pooled query with one bind slot; the release in finally returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    // false asks Room not to copy the cursor into memory, and null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a table missing one of them throws IllegalArgumentException
      // instead of reading the wrong column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfLastTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTime");
      final int _cursorIndexOfTotalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCount");
      final int _cursorIndexOfTodayCount = CursorUtil.getColumnIndexOrThrow(_cursor, "todayCount");
      final RecordEvent _result;
      // Only the first row is read; with no matching row the method returns null, so callers must
      // handle a missing record.
      if (_cursor.moveToFirst()) {
        _result = new RecordEvent();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setLastTime(_cursor.getLong(_cursorIndexOfLastTime));
        _result.setTotalCount(_cursor.getInt(_cursorIndexOfTotalCount));
        _result.setTodayCount(_cursor.getInt(_cursorIndexOfTodayCount));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
