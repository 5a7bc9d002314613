/*
 * Turns coordinates into an address by calling the geocoder's coordinate endpoint and keeping the
 * first parsed result. It also tests whether a point lies in a box around the configured default
 * map position.
 */
package geo.yandex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import order_map.GeoPosition;

import address.model.LocationPoint;
import address.model.SuggestedAddress;

import app.map.MapSettings;
import app.rx.schedulers.DebugLogger;

import map.MapServiceHelper;

import yandex.RetrofitClient;

import java.util.ArrayList;

import retrofit2.Response;

/**
Позволяет получить более детальную информацию об адресе по его координатам
 */
public class ReverseGeocoder {

    private static final GeoResponseParser parser = new GeoResponseParser();

    /**
     * A failed request gives an empty list, since a null element makes parseFirst return at once.
     */
    static public ArrayList<SuggestedAddress> reverseGeocode(LocationPoint placeLocation) {
        JsonElement element = fetchJson(placeLocation);
        return parser.parseFirst(element);
    }

    /**
     * For latitude 55.75 and longitude 37.61 the argument is "37.61,55.75". A null response, null
     * body or unsuccessful status yields null.
     */
    private static JsonElement fetchJson(LocationPoint placeLocation) {
        //Request arguments format: longitude,latitude
        String coordinates = String.format("%1$s,%2$s", placeLocation.getLongitude(), placeLocation.getLatitude());
        Response<JsonObject> response = RetrofitClient.getInstance().geocodeCoordinates(coordinates);
        if (response == null || response.body() == null || !response.isSuccessful()) {
            DebugLogger.getInstance().debugWithTag(ReverseGeocoder.class, "YANDEX_API", "response is null");
            return null;
        }
        return response.body();
    }

    /**
     Проверяет находится ли совокупность координат внутри области, определяемой настройкой price

     @param position - точка, местоположение которой проверяется
     @return - true, если координаты находится в квадрате, задаваемом MapServiceHelper.getLatitude/longitude и MapSettings.getPrice()
     */
    public static boolean isInsideArea(LocationPoint position) {
        // A missing position or center, or one without coordinates, gives false.
        boolean result = false;
        if (position != null && position.hasCoordinates()) {
            GeoPosition center = MapSettings.getInstance().getDefaultPosition();
            if (center != null && center.hasCoordinates()) {
                // The box extends the helper's latitude and longitude values on each side of the
                // center, with strict bounds: center latitude 55.75 and span 0.5 accept latitudes
                // between 55.25 and 56.25, excluding both edges.
                double span_lat = MapServiceHelper.getInstance().getLatitude();
                double span_lon = MapServiceHelper.getInstance().getLongitude();
                double lat_max = center.getLatitude() + span_lat;
                double lat_min = center.getLatitude() - span_lat;
                double lon_min = center.getLongitude() - span_lon;
                double lon_max = center.getLongitude() + span_lon;

                double latitude = position.getLatitude();
                double longitude = position.getLongitude();
                if (latitude < lat_max && latitude > lat_min && longitude > lon_min && longitude < lon_max) {
                    result = true;
                }
            }
        }
        return result;
    }
}
