/*
 * Declares two GET requests of a catalog search service as Retrofit calls that return the raw JSON
 * object for the caller to read. Each parameter becomes a query parameter of the same name, and
 * Retrofit leaves out any whose argument is null, so callers pass only the filters they need.
 */
package ru.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The catalog search at R.string.geocode_2gis_url: {"meta": {"code": 200}, "result": {"items": [...]}}.
 */
public interface AllaLinApiService {

    /**
     * type is a boxed Integer here, so a null drops it; the items call takes type as a String
     * instead.
     */
    @GET("search")
    Call<JsonObject> search(@Query("q") String q, @Query("where") String where, @Query("type") Integer type,
                            @Query("region_id") String regionId, @Query("sort") String sort,
                            @Query("filter") String filter, @Query("keys") String keys,
                            @Query("api_version") String apiVersion, @Query("fields") String fields,
                            @Query("limit") String limit, @Query("point") String point,
                            @Query("radius") String radius, @Query("locale") String locale,
                            @Query("key") String key);

    @GET("items")
    Call<JsonObject> searchItems(@Query("q") String q, @Query("type") String type,
                                 @Query("region_id") String regionId, @Query("sort_point") String sortPoint,
                                 @Query("fields") String fields, @Query("key") String key,
                                 @Query("output") String output);
}
