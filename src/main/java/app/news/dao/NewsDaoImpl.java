/*
 * Implements NewsDao against a RoomDatabase by binding arguments into SQLite statements and
 * mapping result rows back to NewsItem objects. Writes reuse a SharedSQLiteStatement or the
 * insertion adapter, and each one runs inside a transaction that is marked successful only after
 * the statement executes. Reads acquire a pooled RoomSQLiteQuery, walk a Cursor and rebuild each
 * NewsItem column by column. Dates travel as longs through DateConverter and booleans as 1 or 0,
 * so the insert binding and the three read mappers must stay in step with each other and with the
 * column list.
 */
package app.news.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.date.DateConverter;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NewsDaoImpl extends NewsDao {
  // Every statement and query in this class runs on this one database, so they share its
  // transactions.
  private final RoomDatabase __db;

  // Builds the INSERT OR REPLACE statement once and binds each NewsItem in turn through bind
  // below.
  private final EntityInsertionAdapter<NewsItem> __insertionAdapterOfNewsItem;

  // Each holder hands out one compiled statement through acquire and takes it back through
  // release; every method that acquires one releases it in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByItemId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByVtmKey;

  private final SharedSQLiteStatement __preparedStmtOfMarkAsRead;

  // Only wires up the adapter and the four statement holders; each supplies its SQL through
  // createQuery.
  public NewsDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNewsItem = new EntityInsertionAdapter<NewsItem>(__db) {
      @Override
      public String createQuery() {
        // Placeholder positions follow this column order, so bind index 1 is id, 3 is Header and
        // 11 is Version; adding or moving a column means renumbering every bind call below.
        return "INSERT OR REPLACE INTO `News`(`id`,`ItemId`,`Header`,`Body`,`CreateTime`,`ValidDate`,`WasRead`,`VtmKey`,`IsAction`,`PictureUrl`,`Version`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NewsItem value) {
        // Nullable fields bind SQL NULL when absent rather than calling bindLong or bindString
        // with null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getItemId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getItemId());
        }
        if (value.getHeader() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHeader());
        }
        if (value.getBody() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBody());
        }
        final Long _tmp;
        // createTime is stored as the long that DateConverter returns; a null result leaves column
        // 5 NULL.
        _tmp = DateConverter.toMillis(value.createTime);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.toMillis(value.validDate);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        final int _tmp_2;
        // WasRead goes in as 1 or 0, matching the 1 that markAsRead writes and the nonzero test
        // used when reading.
        _tmp_2 = value.isWasRead() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        if (value.getVtmKey() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getVtmKey());
        }
        final int _tmp_3;
        // IsAction follows the same 1 or 0 encoding and is never bound as NULL.
        _tmp_3 = value.isAction() ? 1 : 0;
        stmt.bindLong(9, _tmp_3);
        if (value.getPictureUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPictureUrl());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getVersion());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM News";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByItemId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM News WHERE ItemId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByVtmKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM News WHERE VtmKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAsRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE News SET WasRead = 1 WHERE ItemId = ? AND VtmKey = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(NewsItem... items) {
    // All items share one transaction: if any insert throws, endTransaction runs without the
    // success mark and none of them are kept. An empty array commits an empty transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNewsItem.insert(items);
      // Marking success must come after the work and before endTransaction; without it the
      // transaction is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction starts and released only after it ends, in
    // finally, so it goes back even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row regardless of VtmKey or read state.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteByItemId(int itemId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByItemId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The int argument widens to long for binding, so ItemId values beyond the int range cannot
      // be targeted through this method.
      _stmt.bindLong(_argIndex, itemId);
      // Removes every row with that ItemId, whatever its VtmKey.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByItemId.release(_stmt);
    }
  }

  @Override
  public void deleteByVtmKey(String vtmKey) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByVtmKey.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null key binds NULL, and since VtmKey = NULL is never true in SQL, nothing is deleted in
      // that case.
      if (vtmKey == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, vtmKey);
      }
      // Removes every row carrying that key, read or not.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByVtmKey.release(_stmt);
    }
  }

  @Override
  public List<NewsItem> getNewsByVtmKeyAndWasRead(String vtmKey, boolean wasRead) {
    final String _sql = "SELECT * FROM News where VtmKey = ? AND WasRead = ?";
    // Takes a query object from Room's pool with two argument slots; it must be released in
    // finally so the pool entry is returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (vtmKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vtmKey);
    }
    _argIndex = 2;
    // wasRead is bound as 1 or 0 to match the stored encoding; a null vtmKey above matches no row
    // and yields an empty list.
    final int _tmp = wasRead ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // The select runs with the bound arguments and returns a Cursor positioned before the first
    // row, so the first moveToNext below reaches row one.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved once by name, throwing if a column is absent, and reused for
      // every row.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("ItemId");
      final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("Header");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("CreateTime");
      final int _cursorIndexOfValidDate = _cursor.getColumnIndexOrThrow("ValidDate");
      final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("WasRead");
      final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
      final int _cursorIndexOfIsAction = _cursor.getColumnIndexOrThrow("IsAction");
      final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("PictureUrl");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("Version");
      // Sized from the row count; with no matching rows the method returns an empty list, never
      // null.
      final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NewsItem _item;
        _item = new NewsItem();
        final Integer _tmpId;
        // isNull is checked first so a NULL column yields null rather than a numeric value.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          // id is read with getInt but ItemId below with getLong, matching the Integer and Long
          // setters they feed.
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Long _tmpItemId;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _tmpItemId = null;
        } else {
          _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        }
        _item.setItemId(_tmpItemId);
        final String _tmpHeader;
        _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
        _item.setHeader(_tmpHeader);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        _item.setBody(_tmpBody);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreateTime);
        }
        // The stored long goes back through DateConverter.toDate; a NULL column passes null to it.
        _item.createTime = DateConverter.toDate(_tmp_1);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfValidDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfValidDate);
        }
        _item.validDate = DateConverter.toDate(_tmp_2);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfWasRead);
        // Any nonzero value counts as read: 1 gives true and 0 gives false.
        _item.markWasRead(_tmp_3 != 0);
        final String _tmpVtmKey;
        _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
        _item.setVtmKey(_tmpVtmKey);
        final boolean _tmpIsAction;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsAction);
        _tmpIsAction = _tmp_4 != 0;
        _item.setIsAction(_tmpIsAction);
        final String _tmpPictureUrl;
        _tmpPictureUrl = _cursor.getString(_cursorIndexOfPictureUrl);
        _item.setPictureUrl(_tmpPictureUrl);
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        _item.setVersion(_tmpVersion);
        // Rows are added in cursor order, which this query leaves unspecified since it has no
        // ORDER BY.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen in finally, so they run even if mapping
      // a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<NewsItem> getNewsByVtmKeyAndWasReadSortedByCreateTime(String vtmKey, boolean wasRead) {
    // Same binding and row mapping as getNewsByVtmKeyAndWasRead; only the ORDER BY differs. SQLite
    // treats NULL as smaller than any value, so rows with no CreateTime come last; for times 100,
    // 300 and 200 the order is 300, 200, 100.
    final String _sql = "SELECT * FROM News where VtmKey = ? AND WasRead = ? ORDER BY CreateTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (vtmKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vtmKey);
    }
    _argIndex = 2;
    final int _tmp = wasRead ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("ItemId");
      final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("Header");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("CreateTime");
      final int _cursorIndexOfValidDate = _cursor.getColumnIndexOrThrow("ValidDate");
      final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("WasRead");
      final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
      final int _cursorIndexOfIsAction = _cursor.getColumnIndexOrThrow("IsAction");
      final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("PictureUrl");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("Version");
      // A change to the column mapping has to be repeated here and in the other two readers, since
      // each rebuilds NewsItem on its own.
      final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NewsItem _item;
        _item = new NewsItem();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Long _tmpItemId;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _tmpItemId = null;
        } else {
          _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        }
        _item.setItemId(_tmpItemId);
        final String _tmpHeader;
        _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
        _item.setHeader(_tmpHeader);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        _item.setBody(_tmpBody);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreateTime);
        }
        _item.createTime = DateConverter.toDate(_tmp_1);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfValidDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfValidDate);
        }
        _item.validDate = DateConverter.toDate(_tmp_2);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfWasRead);
        _item.markWasRead(_tmp_3 != 0);
        final String _tmpVtmKey;
        _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
        _item.setVtmKey(_tmpVtmKey);
        final boolean _tmpIsAction;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsAction);
        _tmpIsAction = _tmp_4 != 0;
        _item.setIsAction(_tmpIsAction);
        final String _tmpPictureUrl;
        _tmpPictureUrl = _cursor.getString(_cursorIndexOfPictureUrl);
        _item.setPictureUrl(_tmpPictureUrl);
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void markAsRead(Long itemId, String vtmKey) {
    // A null itemId or vtmKey binds NULL, which matches no row, so the update changes nothing.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsRead.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (itemId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, itemId);
      }
      _argIndex = 2;
      if (vtmKey == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, vtmKey);
      }
      // The affected-row count is discarded, so the caller cannot tell whether any row matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction in finally, in the same order as the delete methods.
      __preparedStmtOfMarkAsRead.release(_stmt);
    }
  }

  @Override
  public NewsItem getNews(Long itemId, String vtmKey) {
    final String _sql = "SELECT * FROM News where ItemId = ? AND VtmKey = ? LIMIT 1";
    // Pooled query with two slots, released in finally below like the list readers.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      // itemId is a boxed Long here, so null is possible and handled, unlike the primitive int of
      // deleteByItemId.
      _statement.bindLong(_argIndex, itemId);
    }
    _argIndex = 2;
    if (vtmKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vtmKey);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("ItemId");
      final int _cursorIndexOfHeader = _cursor.getColumnIndexOrThrow("Header");
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("CreateTime");
      final int _cursorIndexOfValidDate = _cursor.getColumnIndexOrThrow("ValidDate");
      final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("WasRead");
      final int _cursorIndexOfVtmKey = _cursor.getColumnIndexOrThrow("VtmKey");
      final int _cursorIndexOfIsAction = _cursor.getColumnIndexOrThrow("IsAction");
      final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("PictureUrl");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("Version");
      final NewsItem _result;
      // Only the first row is mapped; LIMIT 1 already caps the result at one row.
      if (_cursor.moveToFirst()) {
        _result = new NewsItem();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final Long _tmpItemId;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _tmpItemId = null;
        } else {
          _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        }
        _result.setItemId(_tmpItemId);
        final String _tmpHeader;
        _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
        _result.setHeader(_tmpHeader);
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        _result.setBody(_tmpBody);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
        }
        _result.createTime = DateConverter.toDate(_tmp);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfValidDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfValidDate);
        }
        _result.validDate = DateConverter.toDate(_tmp_1);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfWasRead);
        // The read flag is decoded with the same nonzero rule as the list readers.
        _result.markWasRead(_tmp_2 != 0);
        final String _tmpVtmKey;
        _tmpVtmKey = _cursor.getString(_cursorIndexOfVtmKey);
        _result.setVtmKey(_tmpVtmKey);
        final boolean _tmpIsAction;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsAction);
        _tmpIsAction = _tmp_3 != 0;
        _result.setIsAction(_tmpIsAction);
        final String _tmpPictureUrl;
        _tmpPictureUrl = _cursor.getString(_cursorIndexOfPictureUrl);
        _result.setPictureUrl(_tmpPictureUrl);
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        _result.setVersion(_tmpVersion);
      } else {
        // No matching row, including when either argument was null, returns null instead of
        // throwing.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
