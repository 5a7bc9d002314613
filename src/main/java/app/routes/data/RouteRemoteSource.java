/*
 * Fetches transit data for the selected service from the server through ApiClient: stop locations,
 * the route set, the routes version and the work calendar. Each loader first checks the access
 * token, the group key from string resources and the selected service name, and throws
 * IllegalArgumentException if any of them is missing or empty. A reply counts as success only when
 * its body has "code" 0, and the payload under "data" is then converted. Every other outcome ends
 * in an IOException reading "request error", except in loadRouteStops, which reports a non-zero
 * code as the IOException message.
 */
package app.routes.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;
import app.wiring.ApiClient;
import auth.AuthManager;
import app.serialization.GsonParser;
import responses.RoutesResponse;
import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import transit.Stop;
import transit.WorkDayType;

//получение роутов из сервера
public class RouteRemoteSource {

    /**
     * Used only by loadRouteSet; the other loaders build their own Gson.
     */
    private final GsonParser converter = new GsonParser();

    //получить данные о местоположении остановок
    public List<Stop> loadRouteStops() throws Exception {
        String authToken = AuthManager.getInstance().getAccessToken();
        // Every loader runs the same three checks in this order. The group key comes from a string
        // resource, so only emptiness is tested for it.
        if (authToken == null || authToken.isEmpty()) throw new IllegalArgumentException("authToken cannot be null");

        String group = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if (group.isEmpty()) throw new IllegalArgumentException("group key cannot be null");

        String VtmKey = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (VtmKey == null || VtmKey.isEmpty()) throw new IllegalArgumentException("VtmKey cannot be null");

        Response<JsonObject> response = ApiClient.getApi().getRouteStops(authToken, VtmKey, group);
        if (response != null && response.body() != null) {
            JsonObject body = response.body();

            try {
                int code = body.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = body.get("data").getAsJsonObject();
                    JsonArray stopsJson = data.get("route_stops").getAsJsonArray();
                    // TypeToken keeps the generic element type, which a plain class literal would
                    // lose to erasure.
                    Type type = new TypeToken<ArrayList<Stop>>() { }.getType();
                    // Unlike a default Gson, this one also skips final fields, so final fields of
                    // Stop are not filled from the JSON.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    return gson.fromJson(stopsJson, type);
                } else {
                    // IOException is not among the caught types, so this message, which holds the
                    // numeric code, reaches the caller.
                    throw new IOException(String.valueOf(code));
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        // Also reached when the response or its body is null.
        throw new IOException("request error");
    }

    //получить данные о расписании, типах и маршрутах
    public RoutesResponse loadRouteSet() throws Exception {
        String authToken = AuthManager.getInstance().getAccessToken();
        if (authToken == null || authToken.isEmpty()) throw new IllegalArgumentException("authToken cannot be null");

        String group = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if (group.isEmpty()) throw new IllegalArgumentException("group key cannot be null");

        String VtmKey = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (VtmKey == null || VtmKey.isEmpty()) throw new IllegalArgumentException("VtmKey cannot be null");
        Response<JsonObject> response = ApiClient.getApi().getRouteSet(authToken, VtmKey, group);

        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                // A non-zero code falls through to the generic error, so the caller does not see
                // the code here.
                if (code == 0) {
                    JsonObject data = body.get("data").getAsJsonObject();
                    // Conversion of the route set is left to GsonParser.
                    return converter.parse(data);

                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        throw new IOException("request error");
    }

    //получить версию доступных маршрутов
    public int loadRoutesVersion() throws Exception {
        String authToken = AuthManager.getInstance().getAccessToken();
        if (authToken == null || authToken.isEmpty()) throw new IllegalArgumentException("authToken cannot be null");

        String group = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if (group.isEmpty()) throw new IllegalArgumentException("group key cannot be null");

        String VtmKey = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (VtmKey == null || VtmKey.isEmpty()) throw new IllegalArgumentException("VtmKey cannot be null");


        Response<JsonObject> response = ApiClient.getApi().getRoutesVersion(authToken, VtmKey, group);
        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = body.get("data").getAsJsonObject();
                    // Only the integer under data.routes_version is returned.
                    return data.get("routes_version").getAsInt();
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        throw new IOException("request error");
    }

    //получить данные о рабочем календаре сервиса
    public List<WorkDayType> loadWorkCalendar() throws Exception {
        String authToken = AuthManager.getInstance().getAccessToken();
        if (authToken == null || authToken.isEmpty()) throw new IllegalArgumentException("authToken cannot be null");

        String group = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);
        if (group.isEmpty()) throw new IllegalArgumentException("group key cannot be null");

        String VtmKey = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (VtmKey == null || VtmKey.isEmpty()) throw new IllegalArgumentException("VtmKey cannot be null");

        Response<JsonObject> response = ApiClient.getApi().getWorkCalendar(authToken, VtmKey, group);
        if (response != null && response.body() != null) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = body.get("data").getAsJsonObject();
                    // Read from data.work_calendar_day_types using the same Gson settings as the
                    // stops, so final fields of WorkDayType are not filled either.
                    JsonArray dayTypesJson = data.get("work_calendar_day_types").getAsJsonArray();
                    Type type = new TypeToken<ArrayList<WorkDayType>>() { }.getType();
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();

                    return gson.fromJson(dayTypesJson, type);
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        // Also reached on a non-zero code, a null response or body, or a logged parse error.
        throw new IOException("request error");
    }
}
