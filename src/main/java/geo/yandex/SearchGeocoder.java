/*
 * Searches addresses by free text: the query and format arguments go unchanged to the geocoder
 * client, and every returned feature member is parsed into the result list.
 */
package geo.yandex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import address.model.SuggestedAddress;

import app.rx.schedulers.DebugLogger;

import yandex.RetrofitClient;

import java.util.ArrayList;

import retrofit2.Response;

/**
 * Геокодер на основании Яндекс: поиск адресов по строке
 */
public class SearchGeocoder {

    private static final GeoResponseParser parser = new GeoResponseParser();

    /**
     * Returns null on a null response, null body or unsuccessful status, so search then gets an
     * empty list from parseAll.
     */
    private static JsonElement fetchJson(String address, String formatType,
                                         String responseFormat) {
        Response<JsonObject> response = RetrofitClient.getInstance().geocode( address, formatType, responseFormat);
        if (response == null || response.body() == null || !response.isSuccessful()) {
            DebugLogger.getInstance().debugWithTag(ReverseGeocoder.class, "YANDEX_API", "response is null");
            return null;
        }
        return response.body();


    }

    static public ArrayList<SuggestedAddress> search(String address, String formatType,
                                                     String responseFormat) {
        JsonElement element = fetchJson(address, formatType, responseFormat);
        return parser.parseAll(element);
    }
}
