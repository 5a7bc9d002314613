/*
 * Declares three GET requests of the geoservice as Retrofit calls that hand back the raw JSON
 * object. Primitive parameters are always sent, so every flag and number of the text search
 * reaches the server even at false or zero; only its String parameters drop out when null. No call
 * sends a token or header, so these requests depend only on the base address.
 */
package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The geoservice at R.string.tm_geoservice_url. Answers carry no envelope: {"address": {...}},
 * {"addresses": [...]}, {"timezone", "utc_offset"}.
 */
public interface TMGeoserviceApiService {

    // The address nearest to a point, within radius metres.
    @GET("forward_geocode")
    Call<JsonObject> forwardGeocodeWithTMGeoservice(@Query("lat") double lat, @Query("lon") double lon,
                                                    @Query("radius") int radius);

    // Addresses matching a text, nearest to lat/lon first.
    @GET("reverse_geocode")
    Call<JsonObject> reverseGeocodeWithTMGeoservice(@Query("text") String text, @Query("city") String city,
                                                    @Query("cities") String cities,
                                                    @Query("show_house_first") boolean showHouseFirst,
                                                    @Query("short_format") boolean shortFormat,
                                                    @Query("use_tariff") boolean useTariff,
                                                    @Query("country_first") boolean countryFirst,
                                                    @Query("limit") int limit, @Query("lat") double lat,
                                                    @Query("lon") double lon, @Query("radius") double radius,
                                                    @Query("for_taxi") boolean forTaxi,
                                                    @Query("method") String method);

    /**
     * Looks up the time zone of a coordinate pair; both coordinates are primitive doubles and are
     * always sent.
     */
    @GET("timezone_by_coords")
    Call<JsonObject> getTimezoneByCoords(@Query("lat") double lat, @Query("lon") double lon);
}
