/*
 * Room database implementation of LocalResourceDatabase at schema version 2, holding two tables of
 * the same shape: local_resource and local_home_resource. Each table is keyed by resourceId and
 * has three non-null text columns. createOpenHelper wires a RoomOpenHelper delegate that creates,
 * drops and validates these tables and forwards lifecycle events to registered callbacks. The
 * invalidation tracker watches both tables, and clearAllTables empties them. The two DAO getters
 * create their implementations lazily and cache them in volatile fields.
 */
package com.dordedex.snapcam.utils.resource.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.local.db.LocalHomeResourceDao;
import app.local.db.LocalHomeResourceDao_Impl;
import app.local.db.LocalResourceDao;
import app.local.db.LocalResourceDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class LocalResourceDatabase_Impl extends LocalResourceDatabase {
  /**
   * Holds the LocalResourceDao created by getResourceDao; it is volatile so the unsynchronized
   * read in the getter sees a fully published instance.
   */
  public volatile LocalResourceDao localHomeResourceDao;

  /**
   * Holds the LocalHomeResourceDao created by getHomeResourceDao.
   */
  public volatile LocalHomeResourceDao localResourceDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 2 is the schema version. The first hash after the delegate must equal the one
    // written into room_master_table, because RoomOpenHelper compares them on open to detect
    // schema changes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_resource` (`resourceId` INTEGER NOT NULL, `download_path` TEXT NOT NULL, `storage_path` TEXT NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`resourceId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_home_resource` (`resourceId` INTEGER NOT NULL, `download_path` TEXT NOT NULL, `storage_path` TEXT NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`resourceId`))");
        // room_master_table stores the identity hash in a single row, so later opens can check
        // that the on-disk schema matches this code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '38bbf62a22ae6114de5c0e5fd37a0402')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `local_resource`");
        _db.execSQL("DROP TABLE IF EXISTS `local_home_resource`");
        // Callbacks are told about the destructive migration only after both tables are dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the database and sets up the invalidation tracker before user callbacks run, so
        // the callbacks already see an initialized database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrations; this schema declares no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column gives the name, SQL type, NOT NULL flag, primary-key position (1 for
        // resourceId, 0 otherwise) and default value. The expected TableInfo is compared with what
        // TableInfo.read finds on disk, and the first mismatch fails validation with both
        // descriptions in the message.
        final HashMap<String, TableInfo.Column> _columnsLocalResource = new HashMap<String, TableInfo.Column>(4);
        _columnsLocalResource.put("resourceId", new TableInfo.Column("resourceId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalResource.put("download_path", new TableInfo.Column("download_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalResource.put("storage_path", new TableInfo.Column("storage_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalResource.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalResource = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalResource = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalResource = new TableInfo("local_resource", _columnsLocalResource, _foreignKeysLocalResource, _indicesLocalResource);
        final TableInfo _existingLocalResource = TableInfo.read(_db, "local_resource");
        if (! _infoLocalResource.equals(_existingLocalResource)) {
          return new RoomOpenHelper.ValidationResult(false, "local_resource(com.dordedex.snapcam.utils.resource.db.LocalResource).\n"
                  + " Expected:\n" + _infoLocalResource + "\n"
                  + " Found:\n" + _existingLocalResource);
        }
        final HashMap<String, TableInfo.Column> _columnsLocalHomeResource = new HashMap<String, TableInfo.Column>(4);
        _columnsLocalHomeResource.put("resourceId", new TableInfo.Column("resourceId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalHomeResource.put("download_path", new TableInfo.Column("download_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalHomeResource.put("storage_path", new TableInfo.Column("storage_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalHomeResource.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalHomeResource = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalHomeResource = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalHomeResource = new TableInfo("local_home_resource", _columnsLocalHomeResource, _foreignKeysLocalHomeResource, _indicesLocalHomeResource);
        final TableInfo _existingLocalHomeResource = TableInfo.read(_db, "local_home_resource");
        if (! _infoLocalHomeResource.equals(_existingLocalHomeResource)) {
          return new RoomOpenHelper.ValidationResult(false, "local_home_resource(com.dordedex.snapcam.utils.resource.db.LocalHomeResource).\n"
                  + " Expected:\n" + _infoLocalHomeResource + "\n"
                  + " Found:\n" + _existingLocalHomeResource);
        }
        // Both tables matched, so the open can proceed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "38bbf62a22ae6114de5c0e5fd37a0402", "67c562bacafc4db83ca85af0b9a29399");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory builds the actual SQLite helper under the configured database name,
    // using the callback above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so only the two base tables are tracked for change
    // notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_resource","local_home_resource");
  }

  @Override
  public void clearAllTables() {
    // Must not run on the main thread; Room's assert throws otherwise.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so either both tables are emptied or, on failure,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `local_resource`");
      _db.execSQL("DELETE FROM `local_home_resource`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs and its cursor is closed, then
      // VACUUM reclaims file space. VACUUM is skipped while an outer transaction is still open,
      // since SQLite forbids it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocalHomeResourceDao getHomeResourceDao() {
    // Double-checked locking: the fast path returns the cached DAO without locking, and the
    // synchronized re-check ensures only one instance is created per database.
    if (localResourceDao != null) {
      return localResourceDao;
    } else {
      synchronized(this) {
        if(localResourceDao == null) {
          localResourceDao = new LocalHomeResourceDao_Impl(this);
        }
        return localResourceDao;
      }
    }
  }

  @Override
  public LocalResourceDao getResourceDao() {
    // Uses the same lazy, locked creation as getHomeResourceDao, here for the LocalResourceDao.
    if (localHomeResourceDao != null) {
      return localHomeResourceDao;
    } else {
      synchronized(this) {
        if(localHomeResourceDao == null) {
          localHomeResourceDao = new LocalResourceDao_Impl(this);
        }
        return localHomeResourceDao;
      }
    }
  }
}
