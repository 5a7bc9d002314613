/*
 * Looks up address suggestions in the local address database via AddressDatabaseHelper. findAll
 * builds three queries (houses, points of interest, streets) from a HeuristicAddress, reads each
 * result cursor into SimpleSuggestedAddress objects tagged with the LOCAL provider, logs how many
 * rows each query found, and concatenates the lists. findHouses runs a single house query whose
 * filters are bound as parameters rather than built into the SQL text. The three private readers
 * depend on the column aliases chosen in the SELECT statements, so a renamed alias must be changed
 * in both places.
 */
package address.search2;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import address.model.HeuristicAddress;
import address.model.LocationPoint;
import address.model.SimpleSuggestedAddress;
import address.model.SuggestedAddress;
import address.search.SearchFacade;
import address.search.SearchSettings;
import app.rx.schedulers.DebugLogger;
import map.MapServiceHelper;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class LocalAddressSearch2 {

    /**
     * Reads from the cursor's current position to its end, building one HOUSE entry per row.
     * Latitude and longitude are read as text and parsed, so a non-numeric value throws
     * NumberFormatException.
     */
    private static ArrayList<SuggestedAddress> readHouses(Cursor cursor) {
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            int houseIndex = cursor.getColumnIndex("house_name");
            int streetIndex = cursor.getColumnIndex("street_name");
            int cityIndex = cursor.getColumnIndex("city_name");
            int latIndex = cursor.getColumnIndex("latitude");
            int lonIndex = cursor.getColumnIndex("longitude");

            String house = cursor.getString(houseIndex);
            String street = cursor.getString(streetIndex);
            String city = cursor.getString(cityIndex);
            String latitude = cursor.getString(latIndex);
            String longitude = cursor.getString(lonIndex);

            double lat = Double.parseDouble(latitude);
            double lon = Double.parseDouble(longitude);
            LocationPoint point = new LocationPoint(lat, lon);
            // Arguments are street, house, city, an empty point-of-interest name and the location.
            SimpleSuggestedAddress address = new SimpleSuggestedAddress(street, house, city, "", point,
                    SuggestedAddress.AddressType.HOUSE, SearchFacade.SearchProvider.LOCAL);
            result.add(address);
        }
        return result;
    }

    /**
     * Unlike readHouses, coordinates are read with getDouble. The point-of-interest name goes in
     * the fourth slot and street and house stay empty.
     */
    private static ArrayList<SuggestedAddress> readPoints(Cursor cursor) {
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            int poiIndex = cursor.getColumnIndex("poi_name");
            int cityIndex = cursor.getColumnIndex("city_name");
            int latIndex = cursor.getColumnIndex("latitude");
            int lonIndex = cursor.getColumnIndex("longitude");

            String poi = cursor.getString(poiIndex);
            String city = cursor.getString(cityIndex);
            double latitude = cursor.getDouble(latIndex);
            double longitude = cursor.getDouble(lonIndex);

            LocationPoint point = new LocationPoint(latitude, longitude);
            SimpleSuggestedAddress address = new SimpleSuggestedAddress("", "", city, poi, point,
                    SuggestedAddress.AddressType.POINT, SearchFacade.SearchProvider.LOCAL);
            result.add(address);
        }
        return result;
    }

    private static ArrayList<SuggestedAddress> readStreets(Cursor cursor) {
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            int streetIndex = cursor.getColumnIndex("street_name");
            int cityIndex = cursor.getColumnIndex("city_name");

            String street = cursor.getString(streetIndex);
            String city = cursor.getString(cityIndex);

            // Street rows carry no coordinates, so the location is null for every STREET entry.
            SimpleSuggestedAddress address = new SimpleSuggestedAddress(street, "", city, "", null,
                    SuggestedAddress.AddressType.STREET, SearchFacade.SearchProvider.LOCAL);
            result.add(address);
        }
        return result;
    }

    /**
     * Each list stays null when its query returns no cursor. That case is skipped, while an empty
     * cursor gives an empty list.
     */
    public static ArrayList<SuggestedAddress> findAll(HeuristicAddress addr){
        Cursor housesCursor = null;
        Cursor pointsCursor = null;
        Cursor streetsCursor = null;

        ArrayList<SuggestedAddress> houses = null;
        ArrayList<SuggestedAddress> points = null;
        ArrayList<SuggestedAddress> streets = null;

        ArrayList<SuggestedAddress> result = new ArrayList<>();

        // Takes the context from the application instance, so callers need not supply one.
        Context context = TaxophoneApplication.instance();
        AddressDatabaseHelper dbHelper = AddressDatabaseHelper.getInstance(context);

        // Selects house, street and city names plus coordinates, using the aliases readHouses
        // expects. The filter comes from SqlWhereBuilder and is appended to the SQL text.
        final String SELECT_HOUSE = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, " +
                "h.latitude AS latitude, h.longitude AS longitude " +
                "FROM houses h " +
                "INNER JOIN streets s ON h.street_id=s.id " +
                "INNER JOIN cities c ON s.city_id=c.id " + SqlWhereBuilder.buildHouseWhere(addr);
        String SELECT_POINT = "SELECT p.name AS poi_name, c.name AS city_name, p.latitude AS latitude, p.longitude AS longitude " +
                "FROM poi p " +
                "INNER JOIN cities c ON p.city_id=c.id " + SqlWhereBuilder.buildPoiWhere(addr);

        String SELECT_STREET = "SELECT s.name AS street_name, c.name AS city_name " +
                "FROM streets s " +
                "INNER JOIN cities c ON s.city_id=c.id " + SqlWhereBuilder.buildStreetWhere(addr);

        // All three queries run before any cursor is read.
        housesCursor = dbHelper.query(SELECT_HOUSE, null);
        pointsCursor = AddressDatabaseHelper.getInstance(context).query(SELECT_POINT, null);
        streetsCursor = AddressDatabaseHelper.getInstance(context).query(SELECT_STREET, null);

        // Each cursor is registered with MapServiceHelper while it is read, then closed if still
        // open, then removed from MapServiceHelper.
        if (housesCursor != null){
            MapServiceHelper.getInstance().addCursor(housesCursor);
            houses = readHouses(housesCursor);
            if (!housesCursor.isClosed())
                housesCursor.close();
            MapServiceHelper.getInstance().removeCursor(housesCursor);
        }

        if (pointsCursor != null){
            MapServiceHelper.getInstance().addCursor(pointsCursor);
            points = readPoints(pointsCursor);
            if (!pointsCursor.isClosed())
                pointsCursor.close();
            MapServiceHelper.getInstance().removeCursor(pointsCursor);
        }

        if (streetsCursor != null){
            MapServiceHelper.getInstance().addCursor(streetsCursor);
            streets = readStreets(streetsCursor);
            if (!streetsCursor.isClosed())
                streetsCursor.close();
            MapServiceHelper.getInstance().removeCursor(streetsCursor);
        }

        // A log line is written only for queries that produced a cursor, and a count of zero is
        // still logged.
        if (houses != null) {
            final String message =
                    String.format(Locale.US, "по запросу [house=%1$s, street=%2$s, city=%3$s] найдено %4$d домов",
                            addr.getHouse(), addr.getStreet(), addr.getCity(), houses.size()
                    );
            DebugLogger.getInstance().debugWithTag(SearchSettings.class, "LOCAL_DB", message);
        }

        if (points != null) {
            final String message =
                    String.format(Locale.US, "по запросу [house=%1$s, street=%2$s, city=%3$s] найдено %4$d точек",
                            addr.getHouse(), addr.getStreet(), addr.getCity(), points.size()
                    );
            DebugLogger.getInstance().debugWithTag(SearchSettings.class, "LOCAL_DB", message);
        }

        if (streets != null) {
            final String message =
                    String.format(Locale.US, "по запросу [house=%1$s, street=%2$s, city=%3$s] найдено %4$d улиц",
                            addr.getHouse(), addr.getStreet(), addr.getCity(), streets.size()
                    );
            DebugLogger.getInstance().debugWithTag(SearchSettings.class, "LOCAL_DB", message);
        }

        // Results are ordered houses, then points, then streets. For example, 2 houses, 1 point
        // and 3 streets give 6 entries, with the houses at indices 0 and 1, the point at 2 and the
        // streets at 3 to 5.
        if (houses != null && !houses.isEmpty())
            result.addAll(houses);

        if (points != null && !points.isEmpty())
            result.addAll(points);

        if (streets != null && !streets.isEmpty())
            result.addAll(streets);

        return result;
    }

    /**
     * Any argument may be null, and a null argument disables that filter.
     */
    public static ArrayList<SuggestedAddress> findHouses(String city, String street, String house) {
        Context context = TaxophoneApplication.instance();
        AddressDatabaseHelper dbHelper = AddressDatabaseHelper.getInstance(context);

        // City and house are matched with LIKE. Street is either matched exactly or ignored, as
        // chosen by the third placeholder.
        final String SELECT_HOUSE = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, " +
                "h.latitude AS latitude, h.longitude AS longitude " +
                "FROM houses h " +
                "INNER JOIN streets s ON h.street_id=s.id " +
                "INNER JOIN cities c ON s.city_id=c.id " +
                "WHERE c.name LIKE ? AND (s.name=? OR ?='1') AND h.name LIKE ?";

        // With a null city the pattern is "%", which matches any city, and a given city is used as
        // the pattern unchanged. With a null street the third value is "1", so ?='1' holds and any
        // street passes; otherwise it is "0" and s.name must equal the street. The house value
        // gets a trailing "%", so "12" matches "12", "12A" and "120".
        Cursor cursor = dbHelper.query(SELECT_HOUSE, new String[] { city == null ? "%" : city, street == null ? "" : street, street == null ? "1" : "0", house != null ? house+"%" : "%" });
        ArrayList<SuggestedAddress> addresses = readHouses(cursor);
        if (!cursor.isClosed())
            cursor.close();

        // Null or empty arguments are logged as empty strings.
        final String message =
                String.format(Locale.US, "по запросу [house=%1$s, street=%2$s, city=%3$s] найдено %4$d домов",
                        (TextUtils.isEmpty(house) ? "" : house),
                        (TextUtils.isEmpty(street) ? "" : street),
                        (TextUtils.isEmpty(city) ? "" : city),
                        addresses.size()
                );
        DebugLogger.getInstance().debugWithTag(SearchSettings.class, "LOCAL_DB", message);

        return addresses;
    }
}
