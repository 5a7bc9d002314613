/*
 * Looks up the device position from radio data: getLocationAsync builds a request body from the
 * application context, sends it through RetrofitClient.locate, and reads position.latitude,
 * longitude and an optional altitude into an android Location.
 */
package location;

import android.content.Context;
import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;

import io.reactivex.Single;

import yandex.RetrofitClient;

import app.rx.schedulers.DebugLogger;

import geo.yandex.ReverseGeocoder;

public class YandexLocator {

    public static Location requestLocation(JsonObject body) {
        Response<JsonObject> resp = RetrofitClient.getInstance().locate(body);

        // A null response, a missing body or a non-success status all give null, with one log line
        // for every case.
        if (resp == null || resp.body() == null || !resp.isSuccessful()) {
            DebugLogger.getInstance().debugWithTag(
                    ReverseGeocoder.class,
                    "YANDEX_API",
                    "response is null"
            );
            return null;
        }

        return parseLocation(resp.body());
    }

    private static Location fetchLocation(Context ctx) throws Exception {
        JsonObject body = YandexLocatorRequest.buildRequestBody(ctx);
        Location result = requestLocation(body);
        // Falls back to an empty Location with default coordinates instead of null, because an
        // RxJava 2 Single built with fromCallable fails on a null value.
        return result != null ? result : new Location("");
    }

    private static Location parseLocation(JsonObject response) {
        if (response == null) {
            return null;
        }

        JsonObject pos = response.getAsJsonObject("position");
        if (pos == null) {
            return null;
        }

        JsonElement lat = pos.get("latitude");
        JsonElement lon = pos.get("longitude");
        JsonElement alt = pos.get("altitude");

        // Latitude and longitude are both required; altitude is set only when present.
        if (lat == null || lon == null) {
            return null;
        }

        Location loc = new Location("");
        loc.setLatitude(lat.getAsDouble());
        loc.setLongitude(lon.getAsDouble());
        if (alt != null) {
            loc.setAltitude(alt.getAsDouble());
        }
        return loc;
    }

    public static Single<Location> getLocationAsync() {
        Context appCtx = TaxophoneApplication.instance();
        // Deferred until subscription; the locate call returns its Response directly, so the
        // thread the subscriber chooses carries the request.
        return Single.fromCallable(() -> fetchLocation(appCtx));
    }
}
