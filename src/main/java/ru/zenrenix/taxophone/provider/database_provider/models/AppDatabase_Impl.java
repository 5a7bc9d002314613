/*
 * Room implementation of AppDatabase at schema version 6. It builds the SQLite open helper,
 * creates or drops the News and HistoryAddresses tables, checks a migrated schema against the
 * expected one and hands out one DAO instance of each kind. createOpenHelper wires a
 * RoomOpenHelper delegate into the configured helper factory; on open, the delegate stores the
 * database and starts the invalidation tracker, which watches both tables so observers can be told
 * when either changes. clearAllTables and the DAO getters go through that helper, so they rely on
 * Room's initialization having called createOpenHelper first.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import app.addresses.AddressDao;
import app.addresses.HistoryAddressDao_Impl;
import app.news.dao.NewsDao;
import app.news.dao.NewsDaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO, volatile so a thread that reads it outside the lock sees a fully built instance.
  private volatile NewsDao newsDaoInstance;

  private volatile AddressDao historyAddressDaoInstance;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 6 must equal the schema version: Room runs the AppDatabase migrations from
    // an older stored version up to it, or calls createAllTables on a fresh file. The two trailing
    // hashes are the identity hash and a legacy hash, which Room compares with the one stored in
    // room_master_table on open to catch a schema change made without a version bump.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column lists match what MIGRATION_1_2 through MIGRATION_5_6 produce, so fresh and
        // migrated files end up with the schema validateMigration expects.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `ValidDate` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT, `IsAction` INTEGER NOT NULL, `PictureUrl` TEXT, `Version` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT, `IsPoi` INTEGER NOT NULL, `IsCleanPoi` INTEGER NOT NULL, `CleanCity` TEXT)");
        // Hash is nullable and SQLite treats NULLs as distinct in a unique index, so many rows may
        // lack a Hash while each non-null value appears once.
        _db.execSQL("CREATE UNIQUE INDEX `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Keeps the identity hash in a single row with the fixed id 42; OR REPLACE keeps it to one
        // row when rewritten.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c732f432955a526d7653b7b2811892e2\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the two entity tables; createAllTables later rewrites the room_master_table
        // row with OR REPLACE.
        _db.execSQL("DROP TABLE IF EXISTS `News`");
        _db.execSQL("DROP TABLE IF EXISTS `HistoryAddresses`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null when no callbacks were added, so it is checked before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker set up before user callbacks run, so a callback
        // that queries through Room finds both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations: builds the expected TableInfo for each table and compares it with
      // what TableInfo.read finds in the file. Column arguments are name, type, not-null flag and
      // primary-key position, so id at position 1 is the key and Lat with true must be NOT NULL.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<String, TableInfo.Column>(11);
        _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsNews.put("ItemId", new TableInfo.Column("ItemId", "INTEGER", false, 0));
        _columnsNews.put("Header", new TableInfo.Column("Header", "TEXT", false, 0));
        _columnsNews.put("Body", new TableInfo.Column("Body", "TEXT", false, 0));
        _columnsNews.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0));
        _columnsNews.put("ValidDate", new TableInfo.Column("ValidDate", "INTEGER", false, 0));
        _columnsNews.put("WasRead", new TableInfo.Column("WasRead", "INTEGER", true, 0));
        _columnsNews.put("VtmKey", new TableInfo.Column("VtmKey", "TEXT", false, 0));
        _columnsNews.put("IsAction", new TableInfo.Column("IsAction", "INTEGER", true, 0));
        _columnsNews.put("PictureUrl", new TableInfo.Column("PictureUrl", "TEXT", false, 0));
        _columnsNews.put("Version", new TableInfo.Column("Version", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNews = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNews = new TableInfo("News", _columnsNews, _foreignKeysNews, _indicesNews);
        final TableInfo _existingNews = TableInfo.read(_db, "News");
        // Any difference in a column's type, nullability or key position, or in the index set,
        // throws and stops the open.
        if (!_infoNews.equals(_existingNews)) {
          throw new IllegalStateException("Migration didn't properly handle News(ru.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        final HashMap<String, TableInfo.Column> _columnsHistoryAddresses = new HashMap<String, TableInfo.Column>(14);
        _columnsHistoryAddresses.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsHistoryAddresses.put("Title", new TableInfo.Column("Title", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Subtitle", new TableInfo.Column("Subtitle", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Entrance", new TableInfo.Column("Entrance", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Lat", new TableInfo.Column("Lat", "REAL", true, 0));
        _columnsHistoryAddresses.put("Lon", new TableInfo.Column("Lon", "REAL", true, 0));
        _columnsHistoryAddresses.put("ObtainedFrom", new TableInfo.Column("ObtainedFrom", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("LastTripDate", new TableInfo.Column("LastTripDate", "INTEGER", false, 0));
        _columnsHistoryAddresses.put("Hash", new TableInfo.Column("Hash", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Name", new TableInfo.Column("Name", "TEXT", false, 0));
        _columnsHistoryAddresses.put("IsPoi", new TableInfo.Column("IsPoi", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("IsCleanPoi", new TableInfo.Column("IsCleanPoi", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("CleanCity", new TableInfo.Column("CleanCity", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryAddresses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistoryAddresses = new HashSet<TableInfo.Index>(1);
        // The unique index is part of the comparison, so a migration that left it out fails here.
        _indicesHistoryAddresses.add(new TableInfo.Index("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
        final TableInfo _infoHistoryAddresses = new TableInfo("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
        final TableInfo _existingHistoryAddresses = TableInfo.read(_db, "HistoryAddresses");
        if (!_infoHistoryAddresses.equals(_existingHistoryAddresses)) {
          throw new IllegalStateException("Migration didn't properly handle HistoryAddresses(ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress).\n"
                  + " Expected:\n" + _infoHistoryAddresses + "\n"
                  + " Found:\n" + _existingHistoryAddresses);
        }
      }
    }, "c732f432955a526d7653b7b2811892e2", "c43fa11eddda9944c35fc68b6195ec9a");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The builder's factory picks the concrete SQLite helper; Room opens the file through it when
    // a database is first requested.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the tables named here can be observed, so a new entity table must be added to get
    // change notifications.
    return new InvalidationTracker(this, "News","HistoryAddresses");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since the deletes, checkpoint and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, on failure,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `News`");
      _db.execSQL("DELETE FROM `HistoryAddresses`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the changes back to the main
      // file; the cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is skipped while an outer transaction is still open, because SQLite refuses VACUUM
      // inside a transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public NewsDao newsDao() {
    // Double-checked lazy creation: once the volatile field is set, reads skip the lock, and the
    // second check under the lock keeps two threads from building two DAOs.
    if (newsDaoInstance != null) {
      return newsDaoInstance;
    } else {
      synchronized(this) {
        if(newsDaoInstance == null) {
          newsDaoInstance = new NewsDaoImpl(this);
        }
        return newsDaoInstance;
      }
    }
  }

  @Override
  public AddressDao historyAddressDao() {
    // Same pattern as newsDao, locking on the same database object.
    if (historyAddressDaoInstance != null) {
      return historyAddressDaoInstance;
    } else {
      synchronized(this) {
        if(historyAddressDaoInstance == null) {
          historyAddressDaoInstance = new HistoryAddressDao_Impl(this);
        }
        return historyAddressDaoInstance;
      }
    }
  }
}
