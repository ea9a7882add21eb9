/*
 * Stores and reads the rows of local_resource. The constructor builds one insert adapter and one
 * shared delete statement, and every later call reuses them. Each write is wrapped in its own
 * transaction: it commits only after setTransactionSuccessful, and if an exception is thrown
 * first, endTransaction rolls it back. getAll copies the entire table into a new list. Calls made
 * inside a suspending (coroutine) transaction on this thread are rejected by
 * assertNotSuspendingTransaction.
 */
package app.local.db;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room's implementation of LocalResourceDao, written in the form room-compiler generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalResourceDao_Impl implements LocalResourceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalResource> __insertionAdapterOfLocalResource;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByResourceId;

  public LocalResourceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalResource = new EntityInsertionAdapter<LocalResource>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts on a unique or primary key overwrite the existing
        // row instead of aborting.
        return "INSERT OR REPLACE INTO `local_resource` (`resourceId`,`download_path`,`storage_path`,`type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalResource value) {
        stmt.bindLong(1, value.getResourceId());
        // Positions are 1-based in the query's column order; bindString rejects null, so both
        // paths and the type must be set.
        stmt.bindString(2, value.getDownloadPath());
        stmt.bindString(3, value.getStoragePath());
        stmt.bindString(4, value.getType());
      }
    };
    this.__preparedStmtOfDeleteByResourceId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM local_resource WHERE resourceId= ?";
      }
    };
  }

  @Override
  public long insert(final LocalResource localResource) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Answers the SQLite rowid of the written row.
      long _result = __insertionAdapterOfLocalResource.insertAndReturnId(localResource);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByResourceId(final int resourceId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is lent out here, or a new one while another call holds it; finally
    // releases it even if the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByResourceId.acquire();
    _stmt.bindLong(1, resourceId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByResourceId.release(_stmt);
    }
  }

  @Override
  public List<LocalResource> getAll() {
    final String _sql = "SELECT * FROM local_resource";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is not copied into memory, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfResourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "download_path");
      final int _cursorIndexOfStoragePath = CursorUtil.getColumnIndexOrThrow(_cursor, "storage_path");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      // Capacity is the row count; with no rows the list is empty rather than null.
      final List<LocalResource> _result = new ArrayList<LocalResource>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalResource _item = new LocalResource(
            _cursor.getLong(_cursorIndexOfResourceId),
            _cursor.getString(_cursorIndexOfDownloadPath),
            _cursor.getString(_cursorIndexOfStoragePath),
            _cursor.getString(_cursorIndexOfType));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Hands the query back to Room's pool once the cursor is closed; it must not be used again.
      _statement.release();
    }
  }
}
