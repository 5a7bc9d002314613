/*
 * Registers the device for push messages by posting its info, and removes it later by the push
 * token alone.
 */
package ru.zenrenix.taxophone.api.push;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The push registration API under "push_address:push_port/api/push_api_version/".
 */
public interface PushApiService {

    @POST("devices")
    Call<JsonObject> registerDevice(@Body JsonObject deviceInfo);

    /**
     * The token is a path segment, so Retrofit URL-encodes it.
     */
    @DELETE("devices/{push_token}")
    Call<JsonObject> unregisterDevice(@Path("push_token") String pushToken);
}
