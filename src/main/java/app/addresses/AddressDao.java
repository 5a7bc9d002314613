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
}
