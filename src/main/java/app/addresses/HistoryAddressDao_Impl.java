/*
 * Implements AddressDao by hand over the HistoryAddresses table. Reads go through query(), which
 * maps every selected row into a HistoryAddress by column name; first() is query() limited to one
 * row. Writes use shared statements run through execute(), and the entity insertion adapter is
 * used for whole objects. bindArgs() binds every argument by position for both, and upsert() and
 * replaceAll() wrap several of these steps in one outer transaction.
 */
package app.addresses;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.date.DateConverter;
import app.model.HistoryAddress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AddressDao over the HistoryAddresses table that AppDatabase_Impl creates. Every value is bound
 * as a parameter; favourites are the rows with a name, history the rows without one.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryAddressDao_Impl implements AddressDao {
  // The column order shared by the insertion adapter and the upsert insert: positions 1 to 11 are
  // Title through IsPoi, the same order as the upsert arguments.
  private static final String COLUMNS = "`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`,`IsPoi`";

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HistoryAddress> __insertionAdapterOfHistoryAddress;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfInsertAddress;

  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfUpsertInsert;

  public HistoryAddressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Fourteen placeholders: id first, then the eleven COLUMNS, then IsCleanPoi and CleanCity.
    // bind() must pass the values in exactly this order. OR REPLACE overwrites a row that
    // conflicts on a unique key.
    this.__insertionAdapterOfHistoryAddress = new EntityInsertionAdapter<HistoryAddress>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `HistoryAddresses`(`id`," + COLUMNS + ",`IsCleanPoi`,`CleanCity`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryAddress value) {
        bindArgs(stmt, value.getId(), value.getTitle(), value.getSubtitle(), value.getEntrance(), value.getLatitudeValue(),
                value.getLongitudeValue(), value.getObtainedFrom(), value.getCount(), value.getLastTripDate(), value.getHash(),
                value.getName(), value.getPoiFlag(), value.getCleanPoiFlag(), value.getCleanCity());
      }
    };
    this.__preparedStmtOfClearAll = statement("DELETE FROM HistoryAddresses");
    this.__preparedStmtOfDeleteById = statement("DELETE FROM HistoryAddresses WHERE id = ?");
    // Eleven values with no Subtitle, id or CleanCity; the address argument is written to Title.
    this.__preparedStmtOfInsertAddress = statement("INSERT OR REPLACE INTO `HistoryAddresses`(`Title`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`,`IsPoi`,`IsCleanPoi`) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
    // Numbered parameters: ?12 is the id, ?9 the hash.
    this.__preparedStmtOfUpdate = statement("UPDATE HistoryAddresses SET Title = ?1, Subtitle = ?2, Entrance = ?3, Lat = ?4, Lon = ?5, ObtainedFrom = ?6, Count = ?7, LastTripDate = ?8, Hash = ?9, Name = ?10, IsPoi = ?11 WHERE id = ?12 OR (?12 IS NULL AND Hash = ?9)");
    // Takes the same twelve arguments as the update: ?1 to ?11 fill COLUMNS and ?12 the id.
    // IsCleanPoi is always written as 0 and CleanCity is left out.
    this.__preparedStmtOfUpsertInsert = statement("INSERT OR REPLACE INTO `HistoryAddresses`(" + COLUMNS + ",`id`,`IsCleanPoi`) VALUES (?1,?2,?3,?4,?5,?6,?7,?8,?9,?10,?11,?12,0)");
  }

  // A SharedSQLiteStatement compiles its SQL once and hands the same statement out again between
  // acquire and release.
  private SharedSQLiteStatement statement(final String sql) {
    return new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return sql;
      }
    };
  }

  /** Binds the values in order from index 1: null, text, whole and real numbers, dates as epoch milliseconds. */
  private static void bindArgs(SupportSQLiteProgram program, Object... args) {
    for (int i = 0; i < args.length; i++) {
      // Dates are converted first, so a trip date binds as an epoch milliseconds long. Double is
      // checked before Number: a latitude of 55.75 binds as a real, while a count of 3 or an id
      // binds as a long. Any other object binds as its toString text.
      Object arg = args[i] instanceof Date ? DateConverter.toMillis((Date) args[i]) : args[i];
      if (arg == null) {
        program.bindNull(i + 1);
      } else if (arg instanceof Double) {
        program.bindDouble(i + 1, (Double) arg);
      } else if (arg instanceof Number) {
        program.bindLong(i + 1, ((Number) arg).longValue());
      } else {
        program.bindString(i + 1, arg.toString());
      }
    }
  }

  /** Runs a shared write statement in a transaction; returns the number of rows it changed. */
  private int execute(SharedSQLiteStatement shared, Object... args) {
    // The statement is released only after the transaction ends, in the finally block, so it is
    // returned even when execution throws.
    final SupportSQLiteStatement _stmt = shared.acquire();
    __db.beginTransaction();
    try {
      bindArgs(_stmt, args);
      // This count lets upsert() tell whether the update matched a row.
      final int _changed = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _changed;
    } finally {
      __db.endTransaction();
      shared.release(_stmt);
    }
  }

  private List<HistoryAddress> query(String sql, Object... args) {
    // The argument count is the number of values, not the number of placeholders: search() uses ?1
    // three times but binds one value.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bindArgs(_statement, args);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name, so the order of the SELECT * columns does not matter. An
      // unknown column name throws.
      final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HistoryAddress _item = new HistoryAddress();
        // A null id stays null instead of becoming 0.
        _item.setId(_cursor.isNull(_cursor.getColumnIndexOrThrow("id")) ? null : _cursor.getInt(_cursor.getColumnIndexOrThrow("id")));
        _item.setTitle(_cursor.getString(_cursor.getColumnIndexOrThrow("Title")));
        _item.setSubtitle(_cursor.getString(_cursor.getColumnIndexOrThrow("Subtitle")));
        _item.setEntrance(_cursor.getString(_cursor.getColumnIndexOrThrow("Entrance")));
        _item.setLatitude(_cursor.getDouble(_cursor.getColumnIndexOrThrow("Lat")));
        _item.setLongitude(_cursor.getDouble(_cursor.getColumnIndexOrThrow("Lon")));
        _item.setObtainedFrom(_cursor.getString(_cursor.getColumnIndexOrThrow("ObtainedFrom")));
        _item.setCount(_cursor.getInt(_cursor.getColumnIndexOrThrow("Count")));
        final int _dateIndex = _cursor.getColumnIndexOrThrow("LastTripDate");
        // A null LastTripDate is passed to the converter as null.
        _item.setLastTripDate(DateConverter.toDate(_cursor.isNull(_dateIndex) ? null : _cursor.getLong(_dateIndex)));
        _item.setHash(_cursor.getString(_cursor.getColumnIndexOrThrow("Hash")));
        _item.setName(_cursor.getString(_cursor.getColumnIndexOrThrow("Name")));
        _item.setPoiFlag(_cursor.getInt(_cursor.getColumnIndexOrThrow("IsPoi")));
        _item.setCleanPoiFlag(_cursor.getInt(_cursor.getColumnIndexOrThrow("IsCleanPoi")));
        _item.setCleanCity(_cursor.getString(_cursor.getColumnIndexOrThrow("CleanCity")));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  private HistoryAddress first(String sql, Object... args) {
    // " LIMIT 1" is appended to the SQL; when no row matches, the result is null.
    final List<HistoryAddress> _rows = query(sql + " LIMIT 1", args);
    return _rows.isEmpty() ? null : _rows.get(0);
  }

  @Override
  public List<HistoryAddress> getAddresses() {
    return query("SELECT * FROM HistoryAddresses");
  }

  @Override
  public List<HistoryAddress> getAddressesByName(String name) {
    return query("SELECT * FROM HistoryAddresses WHERE Name = ?", name);
  }

  @Override
  public HistoryAddress getAddressByName(String name) {
    return first("SELECT * FROM HistoryAddresses WHERE Name = ?", name);
  }

  @Override
  public HistoryAddress getAddressById(long id) {
    return first("SELECT * FROM HistoryAddresses WHERE id = ?", id);
  }

  @Override
  public List<HistoryAddress> getAllFavourites() {
    // Favourites need a non-null, non-empty Name. getHistory() takes the opposite condition, so
    // between them the two queries cover every row.
    return query("SELECT * FROM HistoryAddresses WHERE Name IS NOT NULL AND Name != ''");
  }

  @Override
  public List<HistoryAddress> getHistory() {
    // History is ordered by newest trip first.
    return query("SELECT * FROM HistoryAddresses WHERE Name IS NULL OR Name = '' ORDER BY LastTripDate DESC");
  }

  @Override
  public HistoryAddress findByHash(String hash) {
    return first("SELECT * FROM HistoryAddresses WHERE Hash = ?", hash);
  }

  @Override
  public List<HistoryAddress> search(String query) {
    // The term is wrapped in % for a substring match: "Len" becomes "%Len%" and is matched against
    // Title, Subtitle and Name. Any % or _ the user types also acts as a wildcard.
    return query("SELECT * FROM HistoryAddresses WHERE Title LIKE ?1 OR Subtitle LIKE ?1 OR Name LIKE ?1", "%" + query + "%");
  }

  @Override
  public void insertAll(HistoryAddress... historyAddresses) {
    // All given rows are inserted in one transaction: either all of them are stored or none are.
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistoryAddress.insert(historyAddresses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void save(HistoryAddress address) {
    // Goes through the OR REPLACE adapter, so saving an address whose id already exists replaces
    // that row.
    insertAll(address);
  }

  @Override
  public void clearAll() {
    execute(__preparedStmtOfClearAll);
  }

  @Override
  public void replaceAll(List<HistoryAddress> newAddresses) {
    // One transaction: a failed insert leaves the old rows in place.
    __db.beginTransaction();
    try {
      clearAll();
      insertAll(newAddresses.toArray(new HistoryAddress[0]));
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAddress(String address, String entrance, double latitude, double longitude, String obtainedFrom,
                            int count, Date lastTripDate, String hash, String name, int poiFlag, int cleanPoiFlag) {
    execute(__preparedStmtOfInsertAddress, address, entrance, latitude, longitude, obtainedFrom, count, lastTripDate, hash,
            name, poiFlag, cleanPoiFlag);
  }

  @Override
  public void upsert(String title, String subtitle, String entrance, double latitude, double longitude, String obtainedFrom,
                     int count, Date lastTripDate, String hash, String name, int poiFlag, Integer id) {
    // Example: with id 5, the update matches the row with id 5; if no row changed, the insert
    // writes the row with id 5. With a null id, the update matches rows by Hash instead, and the
    // insert binds a null id. An update leaves IsCleanPoi and CleanCity as they were; an insert
    // sets IsCleanPoi to 0.
    final Object[] _args = {title, subtitle, entrance, latitude, longitude, obtainedFrom, count, lastTripDate, hash, name, poiFlag, id};
    __db.beginTransaction();
    try {
      // The insert runs only when the update changed no row. Both steps run inside one outer
      // transaction.
      if (execute(__preparedStmtOfUpdate, _args) == 0) {
        execute(__preparedStmtOfUpsertInsert, _args);
      }
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(long id) {
    // The long id binds as an integer through bindArgs.
    execute(__preparedStmtOfDeleteById, id);
  }

  @Override
  public void delete(HistoryAddress value) {
    // Rows are deleted by primary key; an address without an id matches none.
    execute(__preparedStmtOfDeleteById, value.getId());
  }
}
