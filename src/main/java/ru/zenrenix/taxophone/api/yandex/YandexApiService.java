/*
 * Declares the geocoder and locator requests as Retrofit calls that return raw JSON for the caller
 * to walk.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The geocoder ({"response": {"GeoObjectCollection": {"featureMember": [...]}}}) and the locator
 * ({"position": {"latitude", "longitude"}}).
 */
public interface YandexApiService {

    /**
     * Looks up a free-text address; format and lang are dropped when null.
     */
    @GET("geocode")
    Call<JsonObject> geocode(@Query("geocode") String address, @Query("format") String format,
                             @Query("lang") String responseFormat);

    // coordinates are "longitude,latitude".
    @GET("geocode")
    Call<JsonObject> geocodeCoordinates(@Query("geocode") String coordinates);

    /**
     * The locator takes all its input from the JSON body.
     */
    @POST("locate")
    Call<JsonObject> locate(@Body JsonObject body);
}
