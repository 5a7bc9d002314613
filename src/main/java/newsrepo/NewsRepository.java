package newsrepo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.data.DatabaseHolder;
import app.news.dao.NewsDao;

import app.rx.schedulers.DebugLogger;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * The news kept on the device (the News table), newest first, and the count of unread items of the
 * service last loaded.
 */
public class NewsRepository {
    private final BehaviorSubject<Integer> unreadCount = BehaviorSubject.create();

    private NewsDao dao() {
        return DatabaseHolder.getInstance().getDatabase().newsDao();
    }

    public List<NewsItem> getNews(String vtmKey) {
        List<NewsItem> news = new ArrayList<>(dao().getNewsByVtmKeyAndWasRead(vtmKey, false));
        news.addAll(dao().getNewsByVtmKeyAndWasRead(vtmKey, true));
        Collections.sort(news, (a, b) -> {
            Date first = a.getCreateTime();
            Date second = b.getCreateTime();
            if (first == null || second == null) {
                return first == second ? 0 : first == null ? 1 : -1;
            }
            return second.compareTo(first);
        });
        return news;
    }

    public void updateNews(NewsItem item) {
        dao().insert(item);
    }

    /** Stores a pushed item; written off the main thread, where a push's tap calls this. */
    public void saveNews(NewsItem item) {
        Completable.fromAction(() -> {
            dao().insert(item);
            onNewsLoaded(item.getVtmKey());
        }).subscribeOn(Schedulers.io()).subscribe(() -> { }, DebugLogger.getInstance()::logException);
    }

    public void deleteById(int itemId) {
        dao().deleteByItemId(itemId);
    }

    public void deleteByType(String vtmKey) {
        dao().deleteByVtmKey(vtmKey);
    }

    /**
     * Takes a read item out of the unread news of its service; the table is written off the main
     * thread, since the news screen calls this on a tap.
     */
    public void deleteNewsItem(NewsItem item) {
        if (item == null || item.getItemId() == null) {
            return;
        }
        Completable.fromAction(() -> {
            dao().markAsRead(item.getItemId(), item.getVtmKey());
            onNewsLoaded(item.getVtmKey());
        }).subscribeOn(Schedulers.io()).subscribe(() -> { }, DebugLogger.getInstance()::logException);
    }

    public void clearAll() {
        dao().deleteAll();
        unreadCount.onNext(0);
    }

    /**
     * Publishes the number of unread items of the service.
     */
    public void onNewsLoaded(String vtmKey) {
        unreadCount.onNext(dao().getNewsByVtmKeyAndWasRead(vtmKey, false).size());
    }

    public BehaviorSubject<Integer> getUnreadCountSubject() {
        return unreadCount;
    }

    /**
     * Forgets the published count.
     */
    public void dispose() {
        unreadCount.onNext(0);
    }
}
