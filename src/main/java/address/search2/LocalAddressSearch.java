/*
 * Finds houses and points of interest near a location in the local address database and turns them
 * into suggestions. searchLocal converts the center and radius into a latitude/longitude box. It
 * runs one query for houses joined to their street and city and one for points of interest joined
 * to their city, both with the same four bounds. Each cursor is read into SimpleSuggestedAddress
 * objects tagged as local results, houses first in the returned list and points of interest after
 * them.
 */
package address.search2;

import android.content.Context;
import android.database.Cursor;

import address.model.LocationPoint;
import address.model.SimpleSuggestedAddress;
import address.model.SuggestedAddress;
import address.search.SearchFacade;

import app.rx.schedulers.DebugLogger;

import java.util.ArrayList;
import java.util.Locale;

import geo.GeoBounds;
import geo.MapMath;

public class LocalAddressSearch {

    /**
     * Reads every remaining row of a house query; the cursor must carry the house_name,
     * street_name, city_name, latitude and longitude aliases used in searchLocal. Coordinates are
     * read as text and parsed, so a null or non-numeric value makes Double.parseDouble throw and
     * aborts the whole read. The fourth text field, which holds the POI name in readPoi, is empty
     * for houses.
     */
    private static ArrayList<SuggestedAddress> readHouses(Cursor cursor) {
        ArrayList<SuggestedAddress> addresses = new ArrayList<>();
        while (cursor.moveToNext()) {
            final int houseIndex = cursor.getColumnIndex("house_name");
            final int streetIndex = cursor.getColumnIndex("street_name");
            final int cityIndex = cursor.getColumnIndex("city_name");
            final int latitudeIndex = cursor.getColumnIndex("latitude");
            final int longitudeIndex = cursor.getColumnIndex("longitude");
            String houseName = cursor.getString(houseIndex);
            String streetName = cursor.getString(streetIndex);
            String cityName = cursor.getString(cityIndex);
            String latitudeStr = cursor.getString(latitudeIndex);
            String longitudeStr = cursor.getString(longitudeIndex);
            double latitude = Double.parseDouble(latitudeStr);
            double longitude = Double.parseDouble(longitudeStr);
            LocationPoint position = new LocationPoint(latitude, longitude);

            SuggestedAddress house = new SimpleSuggestedAddress(streetName, houseName, cityName, "", position, SuggestedAddress.AddressType.HOUSE, SearchFacade.SearchProvider.LOCAL);
            addresses.add(house);
        }
        return addresses;
    }

    /**
     * Same pattern for points of interest: street and house stay empty, the POI name goes in the
     * fourth field and the type is POINT.
     */
    private static ArrayList<SuggestedAddress> readPoi(Cursor cursor) {
        ArrayList<SuggestedAddress> addresses = new ArrayList<>();
        while (cursor.moveToNext()) {
            final int poiIndex = cursor.getColumnIndex("poi_name");
            final int cityIndex = cursor.getColumnIndex("city_name");
            final int latitudeIndex = cursor.getColumnIndex("latitude");
            final int longitudeIndex = cursor.getColumnIndex("longitude");
            String poiName = cursor.getString(poiIndex);
            String cityName = cursor.getString(cityIndex);
            String latitudeStr = cursor.getString(latitudeIndex);
            String longitudeStr = cursor.getString(longitudeIndex);
            double latitude = Double.parseDouble(latitudeStr);
            double longitude = Double.parseDouble(longitudeStr);
            LocationPoint position = new LocationPoint(latitude, longitude);

            SuggestedAddress poi = new SimpleSuggestedAddress("", "", cityName, poiName, position, SuggestedAddress.AddressType.POINT, SearchFacade.SearchProvider.LOCAL);
            addresses.add(poi);
        }
        return addresses;
    }

    public static ArrayList<SuggestedAddress> searchLocal(LocationPoint position, double radius, Context context) {
        double dLatPlus, dLatMinus, dLngPlus, dLngMinus;
        // The box is used with strict limits, so a point lying exactly on an edge is excluded; for
        // a box spanning latitude 55.70 to 55.80, a house at 55.75 is returned and one at 55.80 is
        // not.
        GeoBounds r = MapMath.getBoundingBox(position, radius);
        dLatMinus = r.getMinLatitude();
        dLatPlus = r.getMaxLatitude();
        dLngMinus = r.getMinLongitude();
        dLngPlus = r.getMaxLongitude();

        Cursor cursor;
        String query = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, h.latitude AS latitude, h.longitude AS longitude FROM houses h INNER JOIN streets s ON h.street_id=s.id INNER JOIN cities c ON s.city_id=c.id WHERE h.latitude > ? AND h.latitude < ? AND h.longitude > ? AND h.longitude < ?";
        // Bound in placeholder order: min latitude, max latitude, min longitude, max longitude.
        // The same array serves the POI query, whose placeholders follow the same order.
        String[] params = new String[]{String.valueOf(dLatMinus), String.valueOf(dLatPlus), String.valueOf(dLngMinus), String.valueOf(dLngPlus)};

        cursor = AddressDatabaseHelper.getInstance(context).query(query, params);

        ArrayList<SuggestedAddress> addresses = readHouses(cursor);
        // Each cursor is closed once read, before the next query runs on the shared database
        // handle.
        cursor.close();
        String logMsg = String.format(Locale.US, "по координатам [%1$.6f, %2$.6f] найдено %3$d домов", position.getLatitude(), position.getLongitude(), addresses.size());
        DebugLogger.getInstance().debugWithTag(LocalAddressSearch.class, "LOCAL_DB", logMsg);

        query = "SELECT p.name AS poi_name, c.name AS city_name, p.latitude AS latitude, p.longitude AS longitude FROM poi p INNER JOIN cities c ON p.city_id=c.id WHERE p.latitude > ? AND p.latitude < ? AND p.longitude > ? AND p.longitude < ?";
        cursor = AddressDatabaseHelper.getInstance(context).query(query, params);

        ArrayList<SuggestedAddress> poi = readPoi(cursor);
        cursor.close();
        logMsg = String.format(Locale.US, "по координатам [%1$.6f, %2$.6f] найдено %3$d адресов", position.getLatitude(), position.getLongitude(), poi.size());
        DebugLogger.getInstance().debugWithTag(LocalAddressSearch.class, "LOCAL_DB", logMsg);
        // POIs are appended after houses; the list is neither deduplicated nor sorted by distance.
        addresses.addAll(poi);
        return addresses;
    }
}
