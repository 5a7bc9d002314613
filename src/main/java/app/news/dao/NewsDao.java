/*
 * Declares Room operations on the News table: replacing inserts, deletes of every row or by ItemId
 * or VtmKey, reads filtered by VtmKey and read flag, a mark-as-read update and a one-row lookup.
 * NewsDaoImpl below implements each of them.
 */
package app.news.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

@Dao
public abstract class NewsDao {

    /**
     * A row that clashes on a unique or primary key is overwritten rather than failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(NewsItem... items);

    @Query("DELETE FROM News")
    public abstract void deleteAll();

    @Query("DELETE FROM News WHERE ItemId = :itemId")
    public abstract void deleteByItemId(int itemId);

    @Query("DELETE FROM News WHERE VtmKey = :vtmKey")
    public abstract void deleteByVtmKey(String vtmKey);

    @Query("SELECT * FROM News where VtmKey = :vtmKey AND WasRead = :wasRead")
    abstract public List<NewsItem> getNewsByVtmKeyAndWasRead(String vtmKey, boolean wasRead);

    // сортируем по createTime по убыванию
    @Query("SELECT * FROM News where VtmKey = :vtmKey AND WasRead = :wasRead ORDER BY CreateTime DESC")
    abstract public List<NewsItem> getNewsByVtmKeyAndWasReadSortedByCreateTime(String vtmKey, boolean wasRead);

    @Query("UPDATE News SET WasRead = 1 WHERE ItemId = :itemId AND VtmKey = :vtmKey")
    public abstract void markAsRead(Long itemId, String vtmKey);

    /**
     * LIMIT 1 returns a single row even when several match, and the method returns null when none
     * match.
     */
    @Query("SELECT * FROM News where ItemId = :itemId AND VtmKey = :vtmKey LIMIT 1")
    abstract public NewsItem getNews(Long itemId, String vtmKey);
}
