package app.addresses;

import app.model.HistoryAddress;

import java.util.Date;
import java.util.List;

/**
 * Persistence contract for history and favourite addresses; the interface alone fixes no ordering,
 * uniqueness or conflict behaviour, so callers must not assume any.
 */
public interface AddressDao {

    List<HistoryAddress> getAddresses();

    List<HistoryAddress> getAddressesByName(String name);

    HistoryAddress getAddressByName(String name);

    HistoryAddress getAddressById(long id);

    List<HistoryAddress> getAllFavourites();

    void insertAll(HistoryAddress... historyAddresses);

    void clearAll();

    void replaceAll(List<HistoryAddress> newAddresses);

    void insertAddress(String address, String entrance, double latitude, double longitude, String obtainedFrom,
                       int count, Date lastTripDate, String hash, String name, int poiFlag, int cleanPoiFlag);

    void save(HistoryAddress address);

    List<HistoryAddress> getHistory();

    void deleteById(long id);

    void delete(HistoryAddress value);

    HistoryAddress findByHash(String hash);

    /**
     * Updates the row with this id (or, without an id, the row with this hash) and inserts one
     * when none matched.
     */
    void upsert(String title, String subtitle, String entrance, double latitude, double longitude, String obtainedFrom,
                int count, Date lastTripDate, String hash, String name, int poiFlag, Integer id);

    /** Rows whose title, subtitle or name contains the query. */
    List<HistoryAddress> search(String query);
}
