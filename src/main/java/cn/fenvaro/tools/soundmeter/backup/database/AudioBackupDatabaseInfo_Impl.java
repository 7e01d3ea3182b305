/*
 * Room database holding two tables that record, per audio id, a cloud-backup success or a failure
 * along with an INTEGER date column. Room calls createOpenHelper to build the SQLite helper. Its
 * callback creates the tables, checks the stored schema against the expected column and index
 * layouts, and drops the tables on a destructive migration. The invalidation tracker watches both
 * tables, and the two DAO getters each lazily build a single DAO instance that all callers share.
 */
package cn.fenvaro.tools.soundmeter.backup.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.backup.dao.AudioCloudBackupFailureDao;
import app.backup.dao.AudioCloudBackupFailureDaoImpl;
import app.backup.dao.AudioCloudBackupSuccessDao;
import app.backup.dao.AudioCloudBackupSuccessDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AudioBackupDatabaseInfo_Impl extends AudioBackupDatabaseInfo {
  /**
   * Declared volatile so that the unlocked null check in getSuccessDao sees a fully built DAO once
   * another thread has published it.
   */
  private volatile AudioCloudBackupSuccessDao _audioCloudBackupSuccessDao;

  private volatile AudioCloudBackupFailureDao _audioCloudBackupFailureDao;

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so either both tables are emptied or, if one delete
      // fails, neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `audio_cloud_backup_success`");
      _db.execSQL("DELETE FROM `audio_cloud_backup_failure`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // endTransaction runs first so the checkpoint sees committed data; the FULL checkpoint
      // copies the write-ahead log into the main file, and its cursor is closed at once because
      // only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so VACUUM is skipped while an outer
      // transaction is still open and the freed pages stay unreclaimed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views, so only the two
    // named tables are tracked for change notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "audio_cloud_backup_success","audio_cloud_backup_failure");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 1 passed to the Delegate is the schema version handed to Room.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_cloud_backup_success` (`id` INTEGER NOT NULL, `audio_id` INTEGER NOT NULL, `success_date` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The unique index allows at most one row per audio_id in each table, so a second row with
        // the same audio_id violates the constraint.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_audio_cloud_backup_success_audio_id` ON `audio_cloud_backup_success` (`audio_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_cloud_backup_failure` (`id` INTEGER NOT NULL, `audio_id` INTEGER NOT NULL, `failure_date` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_audio_cloud_backup_failure_audio_id` ON `audio_cloud_backup_failure` (`audio_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The string stored here equals the first string passed to RoomOpenHelper below, and Room
        // compares the stored row with that value when it opens the database.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '136bd95f44f7776eb67f81d1dd3c8adb')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `audio_cloud_backup_success`");
        _db.execSQL("DROP TABLE IF EXISTS `audio_cloud_backup_failure`");
        // The null check covers a database built without callbacks; otherwise each registered
        // callback is told that the tables were dropped.
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _cb : mCallbacks) {
            _cb.onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _cb : mCallbacks) {
            _cb.onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned first, then the invalidation tracker is set up on this connection,
        // and only then do registered onOpen callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _cb : mCallbacks) {
            _cb.onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected layout of each table and compares it with what TableInfo.read finds
        // in the file; the first table that differs ends validation with a message showing both
        // layouts.
        final HashMap<String, TableInfo.Column> _columnsAudioCloudBackupSuccess = new HashMap<String, TableInfo.Column>(3);
        // The arguments are name, type, NOT NULL, position in the primary key (1 for id, 0 for
        // columns outside it) and no default value.
        _columnsAudioCloudBackupSuccess.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAudioCloudBackupSuccess.put("audio_id", new TableInfo.Column("audio_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAudioCloudBackupSuccess.put("success_date", new TableInfo.Column("success_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAudioCloudBackupSuccess = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAudioCloudBackupSuccess = new HashSet<TableInfo.Index>(1);
        // Expects a unique ascending index on audio_id, so a missing or non-unique index fails
        // validation.
        _indicesAudioCloudBackupSuccess.add(new TableInfo.Index("index_audio_cloud_backup_success_audio_id", true, Arrays.asList("audio_id"), Arrays.asList("ASC")));
        final TableInfo _infoAudioCloudBackupSuccess = new TableInfo("audio_cloud_backup_success", _columnsAudioCloudBackupSuccess, _foreignKeysAudioCloudBackupSuccess, _indicesAudioCloudBackupSuccess);
        final TableInfo _existingAudioCloudBackupSuccess = TableInfo.read(_db, "audio_cloud_backup_success");
        if (! _infoAudioCloudBackupSuccess.equals(_existingAudioCloudBackupSuccess)) {
          return new RoomOpenHelper.ValidationResult(false, "audio_cloud_backup_success(cn.fenvaro.tools.soundmeter.backup.entities.AudioCloudBackupSuccessEntity).\n"
                  + " Expected:\n" + _infoAudioCloudBackupSuccess + "\n"
                  + " Found:\n" + _existingAudioCloudBackupSuccess);
        }
        final HashMap<String, TableInfo.Column> _columnsAudioCloudBackupFailure = new HashMap<String, TableInfo.Column>(3);
        _columnsAudioCloudBackupFailure.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAudioCloudBackupFailure.put("audio_id", new TableInfo.Column("audio_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAudioCloudBackupFailure.put("failure_date", new TableInfo.Column("failure_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAudioCloudBackupFailure = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAudioCloudBackupFailure = new HashSet<TableInfo.Index>(1);
        _indicesAudioCloudBackupFailure.add(new TableInfo.Index("index_audio_cloud_backup_failure_audio_id", true, Arrays.asList("audio_id"), Arrays.asList("ASC")));
        final TableInfo _infoAudioCloudBackupFailure = new TableInfo("audio_cloud_backup_failure", _columnsAudioCloudBackupFailure, _foreignKeysAudioCloudBackupFailure, _indicesAudioCloudBackupFailure);
        final TableInfo _existingAudioCloudBackupFailure = TableInfo.read(_db, "audio_cloud_backup_failure");
        if (! _infoAudioCloudBackupFailure.equals(_existingAudioCloudBackupFailure)) {
          return new RoomOpenHelper.ValidationResult(false, "audio_cloud_backup_failure(cn.fenvaro.tools.soundmeter.backup.entities.AudioCloudBackupFailureEntity).\n"
                  + " Expected:\n" + _infoAudioCloudBackupFailure + "\n"
                  + " Found:\n" + _existingAudioCloudBackupFailure);
        }
        // Reached only when both tables match their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "136bd95f44f7776eb67f81d1dd3c8adb", "08cf55e24f22ba095112f67d0794a044");
    // The configuration names the database file and attaches the callback above for create, open
    // and migrate events; the factory from Room's configuration builds the actual helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns a new empty list because no automatic migrations are defined.
    return new ArrayList<Migration>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO class maps to the list returned by its implementation's emptyList().
    _typeConvertersMap.put(AudioCloudBackupSuccessDao.class, AudioCloudBackupSuccessDaoImpl.emptyList());
    _typeConvertersMap.put(AudioCloudBackupFailureDao.class, AudioCloudBackupFailureDaoImpl.emptyList());
    return _typeConvertersMap;
  }

  /**
   * Double-checked locking: the fast path skips the lock once the DAO exists, and the second null
   * check inside the lock stops two threads from each building one, so every caller gets the same
   * instance.
   */
  @Override
  public AudioCloudBackupSuccessDao getSuccessDao() {
    if (_audioCloudBackupSuccessDao != null) {
      return _audioCloudBackupSuccessDao;
    } else {
      synchronized(this) {
        if(_audioCloudBackupSuccessDao == null) {
          _audioCloudBackupSuccessDao = new AudioCloudBackupSuccessDaoImpl(this);
        }
        return _audioCloudBackupSuccessDao;
      }
    }
  }

  @Override
  public AudioCloudBackupFailureDao getFailureDao() {
    // Same pattern as getSuccessDao, guarded by the same lock on this database object.
    if (_audioCloudBackupFailureDao != null) {
      return _audioCloudBackupFailureDao;
    } else {
      synchronized(this) {
        if(_audioCloudBackupFailureDao == null) {
          _audioCloudBackupFailureDao = new AudioCloudBackupFailureDaoImpl(this);
        }
        return _audioCloudBackupFailureDao;
      }
    }
  }
}
