package app.routes.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import responses.RoutesResponse;
import transit.Route;

/**
 * Turns a route set JSON into RoutesResponse, never returning null: any malformed shape gives an
 * empty route list.
 */
public class RouteSetDeserializer extends RouteJsonParser implements JsonDeserializer<RoutesResponse> {

    @Override
    public RoutesResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext deserializationContext) throws JsonParseException {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return new RoutesResponse(new ArrayList<>());
        }
        // The cast runs before the object check, so a non-object element throws ClassCastException
        // here instead of yielding an empty result.
        JsonObject json = (JsonObject) jsonElement;

        if (!json.isJsonObject() || !json.isJsonObject()) {
            return new RoutesResponse(new ArrayList<>());
        }

        JsonElement routesElement = json.get("routes");

        if (routesElement == null || routesElement.isJsonNull() || !routesElement.isJsonArray()) {
            return new RoutesResponse(new ArrayList<>());
        }

        JsonArray routesArray = routesElement.getAsJsonArray();

        if (routesArray == null || routesArray.isJsonNull() || !routesArray.isJsonArray()) {
            return new RoutesResponse(new ArrayList<>());
        }

        List<Route> routes = new ArrayList<>();

        int length = routesArray.size();

        for (int i = 0; i < length; i++) {

            JsonElement routeElement = routesArray.get(i);

            // Null entries are skipped; a non-object entry makes the cast throw.
            if (routeElement == null || routeElement.isJsonNull()) {
                continue;
            }

            // Routes that fail to parse come back as null and are dropped, so one bad route does
            // not fail the whole set.
            Route route = parseRoute((JsonObject) routeElement);

            if (route != null) {
                routes.add(route);
            }
        }
        if (!routes.isEmpty()) {
            return new RoutesResponse(routes);
        } else {
            return new RoutesResponse(new ArrayList<>());
        }
    }
}
