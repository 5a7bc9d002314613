/*
 * Performs a blocking search against the AllaLin API and parses the result through the same
 * parser, returning an empty list on any failure. currentCoordinates supplies a
 * "longitude,latitude" string, taking the device location first and the active address second, and
 * returns null when neither has usable coordinates.
 */
package gis;

import android.location.Location;

import com.google.gson.JsonObject;

import java.io.IOException;

import java.util.ArrayList;

import app.events.VirtualServiceManager;

import address.model.SuggestedAddress;

import retrofit2.Response;

import app.location.nearby.LocationState;

import app.rx.schedulers.DebugLogger;

import city.City;

import allalin.ApiFactory;

public class AllaLinSearch {

    private static final AllaLinParser parser = new AllaLinParser();

    /**
     * Parameters pass through unchanged and in the same order to requestSearch and then to the
     * API's search call, so reordering them here would misroute values.
     */
    public static ArrayList<SuggestedAddress> search(String q, String where,
                                                     Integer type, String region_id,
                                                     String sort, String filter,
                                                     String keys, String apiVersion,
                                                     String fields, String limit,
                                                     String point, String radius,
                                                     String locale, String key) {

        JsonObject jObj = requestSearch(q, where, type, region_id, sort, filter, keys, apiVersion, fields, limit, point, radius, locale, key);
        return parser.parseItems(jObj);
    }

    private static JsonObject requestSearch(String q, String where,
                                            Integer type, String region_id,
                                            String sort, String filter,
                                            String keys, String apiVersion,
                                            String fields, String limit,
                                            String point, String radius,
                                            String locale, String key) {

        Response<JsonObject> response;
        try {
            // execute() runs the call synchronously on the calling thread.
            response = ApiFactory.getAllaLinApi().search(q, where, type, region_id, sort, filter, keys, apiVersion,
                    fields, limit, point, radius, locale, key).execute();
        } catch (IOException e) {
            // A network failure counts as no response.
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        // A null return reaches parseItems, which turns it into an empty list.
        if (response == null || response.body() == null || !response.isSuccessful()) {
            DebugLogger.getInstance().debugWithTag(AllaLinSearch.class, "DOUBLE_GIS_API", "response или response.body null");
            return null;
        }

        return response.body();
    }

    /**
     * Longitude comes before latitude: a location at latitude 55.75, longitude 37.61 gives
     * "37.61,55.75".
     */
    public static String currentCoordinates() {
        StringBuilder location = new StringBuilder();
        // берем координаты из LocationState
        Location userLocation = LocationState.getInstance().getLocation();
        // A zero latitude or longitude is treated as no fix, so the code falls through to the
        // active address.
        if (userLocation != null && userLocation.getLatitude() != 0 && userLocation.getLongitude() != 0) {
            location.append(userLocation.getLongitude()).append(",").append(userLocation.getLatitude());
            return location.toString();
        }

        // иначе берем координаты из активного адреса
        City city = VirtualServiceManager.getInstance().getActiveAddress();
        // With no active address there is nothing to fall back on.
        if (city == null) {
            return null;
        }

        City.Coordinates coordinates = city.getCoordinates();
        // без координат возвращаем null
        if ((coordinates == null) || (coordinates.getLatitude() == 0 || coordinates.getLongitude() == 0)) {
            // The same zero rule as for the device location applies to the address coordinates.
            return null;
        }

        location.append(coordinates.getLongitude()).append(",").append(coordinates.getLatitude());
        return location.toString();
    }

}
