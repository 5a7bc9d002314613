package app.history;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;

import newsrepo.NewsLoader;
import newsrepo.NewsParser;
import newsrepo.NewsRepository;
import newsrepo.UnreadNewsCounter;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Singleton combining remote news, the local store and parsing; the poi, regular and non-empty
 * flags describe only the most recent load and are overwritten by each one.
 */
public class HistoryRepository {
    private static HistoryRepository instance;
    private final NewsLoader remoteSource = new NewsLoader();
    private final NewsRepository localCache = new NewsRepository();
    private final NewsParser parser = new NewsParser();
    private Long cursorId;
    private String cursorToken;
    private boolean regularFound;
    private boolean poiFound;
    private boolean resultNonEmpty;
    private boolean forceRefresh;

    private HistoryRepository() {}

    public static HistoryRepository getInstance() {
        if(instance == null) {
            synchronized (HistoryRepository.class) {
                if(instance == null) {
                    instance = new HistoryRepository();
                }
            }
        }
        return instance;
    }

    // Adds incoming items to the local cache, replacing cached ones that have an older version
    private List<NewsItem> mergeWithLocal(List<NewsItem> current, List<NewsItem> incoming, String tag) {
        if (incoming != null && !incoming.isEmpty()) {
            for (NewsItem item : incoming) {
                // A missing item id becomes -1 for lookup, but 0 for deletion below.
                long id = item.getItemId() != null ? item.getItemId() : -1L;
                NewsItem existing = remoteSource.findCachedById(current, id);
                // An item already cached is replaced only when both versions are known and the
                // incoming one is strictly newer; an equal, older or unknown version leaves the
                // cached item untouched.
                if (existing != null) {
                    if (existing.getVersion() != null && item.getVersion() != null) {
                        if (existing.getVersion() < item.getVersion()) {
                            // The long id is narrowed to int for deletion, so ids beyond the int
                            // range wrap.
                            localCache.deleteById((int) (item.getItemId() != null ? item.getItemId() : 0L));
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                localCache.updateNews(item);
            }
        }
        // The result is always re-read from the local store, so it includes items that were not in
        // this response.
        return localCache.getNews(tag);
    }

    private List<NewsItem> loadLocalList(String tag) throws Exception {
        return getLocalList(tag);
    }

    /**
     * Recomputes the flags from a purely local list; it throws NullPointerException if the list is
     * null.
     */
    private List<NewsItem> onLocalListLoaded(List<NewsItem> newsItems) throws Exception {
        poiFound = false;
        regularFound = false;
        resultNonEmpty = !newsItems.isEmpty();
        if (!newsItems.isEmpty()) {
            for (NewsItem item : newsItems) {
                if (item.isAction()) poiFound = true; else regularFound = true;
            }
        }
        return newsItems;
    }

    private JsonObject fetchRemote(String tag) throws Exception {
        return remoteSource.fetchNews(tag);
    }

    public Single<List<NewsItem>> loadHistory() {
        DebugLogger.getInstance().debugWithTag(HistoryRepository.class, "LOADING", "I started");
        String tag = VirtualServiceManager.getInstance().getSelectedServiceName();
        // The service tag is read once, when the load is set up, so switching service during the
        // request does not change which cache is merged.
        return Single.fromCallable(() -> fetchRemote(tag))
                .map(json -> mergeRemote(tag, json));
    }

    private List<NewsItem> mergeRemote(String tag, JsonObject json) throws Exception {
        // The flags are reset before merging, then recomputed from the merged list, which
        // overrides the values set during parsing.
        poiFound = false;
        regularFound = false;
        List<NewsItem> merged = mergeWithLocal(localCache.getNews(tag), parseRemoteList(json), tag);
        // Covers a store that returns null; the store is read again as a fallback.
        if (merged == null) {
            merged = localCache.getNews(tag);
        }
        for (NewsItem item : merged) {
            if (item.isAction()) poiFound = true; else regularFound = true;
        }
        resultNonEmpty = !merged.isEmpty();
        localCache.onNewsLoaded(tag);
        return merged;
    }

    private List<NewsItem> parseRemoteList(JsonObject json) {
        String tag = VirtualServiceManager.getInstance().getSelectedServiceName();
        JsonElement dataElem = json.get("data");
        // A response without an object "data" yields null, and the merge then just returns the
        // current local list.
        if(dataElem == null || !dataElem.isJsonObject() || dataElem.isJsonNull()) return null;
        JsonObject dataObj = dataElem.getAsJsonObject();
        if(dataObj == null || !dataObj.isJsonObject() || dataObj.isJsonNull()) return null;
        JsonElement verElem = dataObj.get("version");
        // A version of -100 is treated as having no usable list.
        if(verElem == null || !verElem.isJsonPrimitive() || verElem.isJsonNull() || verElem.getAsInt() == -100) return null;
        List<NewsItem> parsed = parser.parseNewsList(json, tag);
        if(parsed != null) {
            for(NewsItem item : parsed) {
                if(item.isAction()) poiFound = true; else regularFound = true;
            }
        }
        boolean nonEmpty = parsed != null && !parsed.isEmpty();
        resultNonEmpty = nonEmpty;
        return parsed;
    }

    public void saveTimestamp(long addrId) {
        String tag = VirtualServiceManager.getInstance().getSelectedServiceName();
        if(tag != null && !tag.isEmpty()) {
            // Negative values are clamped to 0 before being stored as the unread marker.
            long ts = Math.max(addrId, 0L);
            UnreadNewsCounter.setUnread(ts, tag);
        }
    }

    public void setForceRefresh(boolean force) {
        forceRefresh = force;
    }

    public void setCursor(Long id, String token) {
        cursorId = id;
        cursorToken = token;
    }

    /**
     * Deletes the item from the local store.
     */
    public void deleteItem(NewsItem item) {
        localCache.deleteNewsItem(item);
    }

    public synchronized void cacheItem(NewsItem item) {
        localCache.saveNews(item);
    }

    public void clearLocal() {
        localCache.dispose();
    }

    public NewsItem parseAddress(Map<String, String> map) {
        return parser.parseNewsFromMap(map);
    }

    public void deleteStored(String tag) {
        UnreadNewsCounter.decrementUnread(tag);
    }

    public void clearCache() {
        localCache.clearAll();
    }

    public void removeById(int addrId) {
        localCache.deleteById(addrId);
    }

    public void removeByKey(String key) {
        localCache.deleteByType(key);
    }

    public Single<List<NewsItem>> loadByQuery(String query) {
        return Single.fromCallable(() -> loadLocalList(query))
                .map(newsItems -> onLocalListLoaded(newsItems));
    }

    public List<NewsItem> getLocalList(String tag) {
        return localCache.getNews(tag);
    }

    public Long getCursorId() {
        return cursorId;
    }

    public String getCursorToken() {
        return cursorToken;
    }

    public BehaviorSubject<Integer> getCountObservable() {
        return localCache.getUnreadCountSubject();
    }

    public long getStoredTimestamp(String tag) {
        return UnreadNewsCounter.getUnread(tag);
    }

    public boolean hasPois() {
        return poiFound;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public boolean hasResults() {
        return resultNonEmpty;
    }

    public boolean hasRegular() {
        return regularFound;
    }
}
