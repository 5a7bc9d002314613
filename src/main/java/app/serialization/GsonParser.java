/*
 * Turns a JSON object into a RoutesResponse through one Gson instance that uses
 * RouteSetDeserializer for that type.
 */
package app.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;

import app.routes.data.RouteSetDeserializer;
import responses.RoutesResponse;

public class GsonParser {

    /**
     * Fields that are final, transient or static are skipped wherever Gson maps objects by
     * reflection; RoutesResponse itself goes through the registered deserializer.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(RoutesResponse.class, new RouteSetDeserializer())
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();

    public RoutesResponse parse(JsonObject jsonObj) throws JsonParseException, IllegalStateException {
        return gson.fromJson(jsonObj, RoutesResponse.class);
    }
}
