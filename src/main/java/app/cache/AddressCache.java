/*
 * Keeps one lazily created instance holding the current JsonDataObject in a NewsHolder, with typed
 * reads by key that fall back to 0, an empty collection or null when nothing is loaded. loadData
 * either marks the cached object CACHE_CHECKED and persists it, or fetches fresh data that
 * onNetworkLoaded marks NETWORK_VALID, persists and makes current.
 */
package app.cache;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import json.JsonDataObject;

import newsdata.NewsFetcher;
import newsdata.NewsHolder;

import company.Company;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.processors.BehaviorProcessor;

import validation.ValidationStatus;

import app.rx.schedulers.DebugLogger;
import app.wiring.ApiClient;

public class AddressCache {
    private static AddressCache instance;
    private final NewsHolder store = new NewsHolder();
    private final BehaviorProcessor<JsonDataObject> state = store.getSubject();

    private AddressCache() {}

    public static AddressCache getInstance() {
        if(instance == null) {
            synchronized (AddressCache.class) {
                if(instance == null) {
                    instance = new AddressCache();
                }
            }
        }
        return instance;
    }

    /**
     * The state is set before persist so the stored copy carries NETWORK_VALID, and the object
     * becomes current only after it has been persisted.
     */
    private JsonDataObject onNetworkLoaded(JsonDataObject data) throws Exception {
        data.setState(ValidationStatus.ValidationState.NETWORK_VALID);
        NewsHolder.persist(data);
        store.setCurrent(data);
        return data;
    }

    public static boolean isOutdated(JsonDataObject cached, Company config) {
        // True when nothing is cached or the timestamps differ in either direction, e.g. cached
        // 100 against config 120, or 120 against 100.
        return cached == null || cached.getTimestamp() != config.getTimestamp();
    }

    public void reset() {
        store.clear();
    }

    public boolean hasKey(String key) {
        // Reads the boolean stored under the key rather than checking that the key exists; false
        // when nothing is loaded.
        return (store.getCurrent() != null) && store.getCurrent().getBoolean(key);
    }

    public JsonDataObject getData() {
        return store.getCurrent();
    }

    public BehaviorProcessor<JsonDataObject> getState() {
        return state;
    }

    public double getDoubleValue(String key) {
        return (store.getCurrent() != null) ? store.getCurrent().getDouble(key) : 0.0;
    }

    public int getIntValue(String key) {
        return (store.getCurrent() != null) ? store.getCurrent().getInt(key) : 0;
    }

    public long getLongValue(String key) {
        return (store.getCurrent() != null) ? store.getCurrent().getLong(key) : 0L;
    }

    public JsonObject getJsonValue(String key) {
        return (store.getCurrent() != null) ? store.getCurrent().getNestedJsonObject(key) : new JsonObject();
    }

    public ArrayList<String> getStringList(String key) {
        return (store.getCurrent() != null) ? store.getCurrent().getStringList(key) : new ArrayList<>();
    }

    public ArrayList<String> getAliasList(String key) {
        return (store.getCurrent() != null) ? store.getCurrent().getSourceList(key) : new ArrayList<>();
    }

    public String getStringValue(String key) {
        return (store.getCurrent() != null) ? store.getCurrent().getString(key) : null;
    }

    public Completable loadData() {
        DebugLogger.getInstance().debugWithTag(AddressCache.class, "LOADING", "I started");

        // With the cache available the call completes at once, whether or not a current object
        // exists.
        if(ApiClient.getInstance().isCacheAvailable()) {
            JsonDataObject current = store.getCurrent();
            if(current != null) {
                current.setState(ValidationStatus.ValidationState.CACHE_CHECKED);
                NewsHolder.persist(current);
                store.setCurrent(current);
            }
            return Completable.complete();
        } else {
            // fromCallable defers fetchNews until subscription; a null result completes empty so
            // map never runs and nothing is stored.
            return Maybe.fromCallable(NewsFetcher::fetchNews)
                    .map(this::onNetworkLoaded)
                    .ignoreElement();
        }
    }

    public void updateStatus(ValidationStatus.ValidationState status) {
        // Unlike loadData this does not persist; the object is passed back to setCurrent so the
        // holder registers the new state.
        JsonDataObject data = getData();
        data.setState(status);
        store.setCurrent(data);
    }
}
