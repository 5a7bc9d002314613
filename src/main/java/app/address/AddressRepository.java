/*
 * Static access to stored addresses through the DAO held by the DatabaseHolder singleton. Each
 * public write method validates its argument first and returns an error Completable without
 * touching the database if the check fails. Otherwise it wraps the address in a Single and maps it
 * through a private method that does the DAO calls, then discards the result. Because map follows
 * observeOn, that work runs on the IoScheduler.results() scheduler. Plain getters such as
 * getHistory, getFavorites and searchAddresses query on the caller's thread. Saving an address
 * that has no stored match by hash first trims the history, and saving one that does have a match
 * raises its count by one.
 */
package app.address;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import app.data.DatabaseHolder;
import app.model.HistoryAddress;

import schedulers.IoScheduler;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

public class AddressRepository {

    public static Single<Boolean> clearAddressCacheAsync() {
        // Emits true once clearAll finishes, and any exception thrown by the DAO surfaces as
        // onError.
        return Single.just(Boolean.TRUE)
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.results())
                .map((Boolean it) -> clearDatabase(it));
    }

    public static Completable saveAddress(HistoryAddress address) {
        if (address == null)
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        if (TextUtils.isEmpty(address.getTitle()))
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();

        // This runs synchronously on the caller's object, so the stored row always has a null name
        // and the caller sees the change at once.
        address.setName(null);
        return Single.just(address)
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.results())
                .map((HistoryAddress it) -> saveAddressInternal(address, it))
                .ignoreElement();
    }

    // Once the history holds 30 or more entries, removes every entry past the 29th.
    private static void trimHistory() {
        List<HistoryAddress> history = getHistory();
        // Which rows count as past the 29th depends on the order that ByDateComparator gives
        // getHistory. With exactly 30 rows, only index 29 is deleted, leaving 29 rows, and the new
        // insert brings the total back to 30.
        if (history.size() >= 30) {
            // Deleting rows does not shift this in-memory list, so every index from 29 up is
            // visited once.
            for (int i = 0; i < history.size(); i++) {
                if (i >= 29) {
                    HistoryAddress address = history.get(i);
                    DatabaseHolder.getInstance().getDatabase().historyAddressDao().delete(address);
                }
            }
        }
    }

    public static HistoryAddress getAddressById(long id) throws IOException {
        // This is thrown directly to the caller and is not wrapped in an Rx error.
        if (id <= 0)
            throw new IOException("Saved address must be grate than 0");
        return DatabaseHolder.getInstance().getDatabase().historyAddressDao().getAddressById(id);
    }

    public static List<HistoryAddress> getHistory() {
        List<HistoryAddress> addresses = DatabaseHolder.getInstance().getDatabase().historyAddressDao().getHistory();
        // Sorts the DAO's list in place, which requires that list to be mutable.
        Collections.sort(addresses, new HistoryAddress.ByDateComparator());
        return addresses;
    }

    public static List<HistoryAddress> getFavorites() {
        List<HistoryAddress> addresses = DatabaseHolder.getInstance().getDatabase().historyAddressDao().getAllFavourites();
        Collections.sort(addresses, new HistoryAddress.ByNameComparator());
        return addresses;
    }

    private static HistoryAddress findExisting(HistoryAddress address) {
        // Addresses count as the same stored entry only when their hashes are equal.
        return DatabaseHolder.getInstance().getDatabase().historyAddressDao().findByHash(address.getHash());
    }

    public static Completable replaceAddresses(List<HistoryAddress> addresses) {
        // A null list and an empty list both fail with the same message.
        if (addresses == null || addresses.isEmpty())
            return Observable.error(new IOException("Address can't be null")).ignoreElements();

        return Single.just(addresses)
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.results())
                .map((List<HistoryAddress> it) -> replaceAllAddressesInternal(addresses, it))
                .ignoreElement();
    }

    private static Boolean clearDatabase(Boolean value) throws Exception {
        DatabaseHolder.getInstance().getDatabase().historyAddressDao().clearAll();
        return true;
    }

    private static HistoryAddress saveAddressInternal(HistoryAddress address, HistoryAddress emitted) throws Exception {
        HistoryAddress existing = findExisting(address);
        if (existing != null)
            address.setCount(existing.getCount() + 1);
        else
            trimHistory();

        DatabaseHolder.getInstance().getDatabase().historyAddressDao()
                .upsert(address.getTitle(),
                   address.getSubtitle(),
                   address.getEntrance(),
                   address.getLatitudeValue(),
                   address.getLongitudeValue(),
                   address.getObtainedFrom(),
                   address.getCount(),
                   address.getLastTripDate(),
                   address.getHash(),
                   address.getName(),
                   address.getPoiFlag(),
                   address.getId());
        return emitted;
    }

    private static List<HistoryAddress> replaceAllAddressesInternal(List<HistoryAddress> addresses, List<HistoryAddress> emitted) throws Exception {
        // The clear and the insert are two separate calls, so if insertAll throws, the table has
        // already been emptied.
        DatabaseHolder.getInstance().getDatabase().historyAddressDao().clearAll();
        DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertAll(addresses.toArray(new HistoryAddress[0]));
        return addresses;
    }

    private static HistoryAddress updateAddressInternal(HistoryAddress address, HistoryAddress emitted) throws Exception {
        // The count change still reaches the database because the Single emits the same address
        // object, so emitted and address are one instance when save runs.
        HistoryAddress existing = findExisting(address);
        if (existing != null)
            address.setCount(existing.getCount() + 1);
        else
            trimHistory();

        DatabaseHolder.getInstance().getDatabase().historyAddressDao().save(emitted);
        return emitted;
    }

    private static HistoryAddress addFavoriteInternal(HistoryAddress address, HistoryAddress emitted) throws Exception {
        List<HistoryAddress> favs = getFavorites();
        // With 30 or more favorites, every add fails before any name check is made.
        if (favs.size() >= 30)
            throw new IOException("Favorites list limit reached");
        for (HistoryAddress it : favs) {
            if (it == null || it.getName() == null)
                continue;
            // The comparison ignores case, so adding the name "home" fails when "Home" already
            // exists.
            if (it.getName().equalsIgnoreCase(address.getName()))
                throw new IOException("Item with the same name exists");
        }

        HistoryAddress existing = findExisting(address);
        // A stored entry at the same place that has no name becomes a favorite by taking the new
        // name and keeping its own count and id. If that entry already has a name, the add is
        // rejected.
        if (existing != null) {
            if (TextUtils.isEmpty(existing.getName()))
                existing.setName(emitted.getName());
            else
                throw new IOException("Item with the same name exists");
            DatabaseHolder.getInstance().getDatabase().historyAddressDao()
                    .upsert(existing.getTitle(),
                       existing.getSubtitle(),
                       existing.getEntrance(),
                       existing.getLatitudeValue(),
                       existing.getLongitudeValue(),
                       existing.getObtainedFrom(),
                       existing.getCount(),
                       existing.getLastTripDate(),
                       existing.getHash(),
                       existing.getName(),
                       existing.getPoiFlag(),
                       existing.getId());
            return existing;
        } else {
            DatabaseHolder.getInstance().getDatabase().historyAddressDao().save(emitted);
            return emitted;
        }
    }

    private static HistoryAddress updateFavoriteInternal(HistoryAddress address, Integer oldPos, HistoryAddress emitted) throws Exception {
        List<HistoryAddress> favs = getFavorites();
        for (HistoryAddress it : favs) {
            if (it == null || it.getName() == null)
                continue;
            // A clash needs all three conditions: the same name ignoring case, the same place, and
            // a different id, so renaming an entry to its own current name passes.
            if (it.getName().equalsIgnoreCase(address.getName()) &&
                it.isSamePlace(address) && !it.getId().equals(address.getId()))
                throw new IOException("Item with the same name exists");
        }

        // The old row is deleted by that key before the upsert, and a null oldPos leaves all rows
        // untouched.
        if (oldPos != null)
            DatabaseHolder.getInstance().getDatabase().historyAddressDao().deleteById(oldPos);

        DatabaseHolder.getInstance().getDatabase().historyAddressDao()
                .upsert(address.getTitle(),
                   address.getSubtitle(),
                   address.getEntrance(),
                   address.getLatitudeValue(),
                   address.getLongitudeValue(),
                   address.getObtainedFrom(),
                   address.getCount(),
                   address.getLastTripDate(),
                   address.getHash(),
                   address.getName(),
                   address.getPoiFlag(),
                   address.getId());
        return emitted;
    }

    public static Completable updateAddress(HistoryAddress address) {
        if (address == null)
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        if (TextUtils.isEmpty(address.getTitle()))
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();

        return Single.just(address)
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.results())
                .map((HistoryAddress it) -> updateAddressInternal(address, it))
                .ignoreElement();
    }

    public static Completable addFavorite(HistoryAddress address) {
        if (address == null)
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        if (TextUtils.isEmpty(address.getTitle()))
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        // Favorites, unlike history entries, must carry a name.
        if (TextUtils.isEmpty(address.getName()))
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();

        return Single.just(address)
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.results())
                .map((HistoryAddress it) -> addFavoriteInternal(address, it))
                .ignoreElement();
    }

    public static List<HistoryAddress> getAllAddresses() {
        return DatabaseHolder.getInstance().getDatabase().historyAddressDao().getAddresses();
    }

    public static List<HistoryAddress> searchAddresses(String q) {
        // The query string goes unchanged to the DAO's search, so any matching rules live there.
        return DatabaseHolder.getInstance().getDatabase().historyAddressDao().search(q);
    }

    public static Completable updateFavorite(HistoryAddress address, Integer oldPos) {
        if (address == null)
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        if (TextUtils.isEmpty(address.getTitle()))
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();

        if (TextUtils.isEmpty(address.getName()))
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();

        return Single.just(address)
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.results())
                .map((HistoryAddress it) -> updateFavoriteInternal(address, oldPos, it))
                .ignoreElement();
    }
}
