/*
 * Wraps a geoservice API client in a lazily created singleton and runs its geocoding and timezone
 * requests synchronously, one blocking Retrofit call per method. The private constructor asks the
 * application's injector component to fill the service field. That field is package-private, so
 * GeocoderInjector in the same package can assign it. Each request method follows the same path:
 * build the call, execute it on the caller's thread, log the response and return it, or log the
 * exception and return null.
 */
package geocoder;

import com.google.gson.JsonObject;

import map.MapServiceHelper;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import app.rx.schedulers.DebugLogger;

public class Geocoder {

    private static volatile Geocoder instance;

    /**
     * Package-private and non-final so injection can assign it after construction; every request
     * method dereferences it, so it must be set before the first request.
     */
    TMGeoserviceApiService service;

    private Geocoder() {
        initService();
    }

    /**
     * Double-checked lazy creation. The field is volatile, so other threads see the reference
     * only after construction is published.
     */
    public static Geocoder getInstance() {
        if (instance == null) {
            synchronized (Geocoder.class) {
                if (instance == null) {
                    instance = new Geocoder();
                }
            }
        }

        return instance;
    }

    private void initService() {
        TaxophoneApplication application = TaxophoneApplication.getApplication();
        application.getInjector().getComponent().inject(this);
    }

    /**
     * Callers get null on a network failure or runtime error, but a non-null Response for HTTP
     * error codes, so they should check isSuccessful and the body as well.
     */
    public Response<JsonObject> forwardGeocode(double latitude, double longitude, int count) {
        Call<JsonObject> call = service.forwardGeocodeWithTMGeoservice(latitude, longitude, count);

        try {
            Response<JsonObject> response = call.execute();
            DebugLogger.getInstance().logResponse(response, "geocoder_api");

            return response;
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);

            return null;
        }
    }

    public Response<JsonObject> getTimezoneByCoords(double latitude, double longitude) {
        Call<JsonObject> call = service.getTimezoneByCoords(latitude, longitude);
        try {
            Response<JsonObject> response = call.execute();
            DebugLogger.getInstance().logResponse(response, "geocoder_api");

            return response;
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);

            return null;
        }
    }

    public Response<JsonObject> reverseGeocode(String latLon, String prev, String next, boolean showHouseFirst, boolean shortFmt, boolean useTarriff, boolean countryFirst, int countryId, double latitude, double longitude, double size, boolean forTaxi, String regionsList) {
        Call<JsonObject> call = service.reverseGeocodeWithTMGeoservice(latLon, prev, next, showHouseFirst, shortFmt, useTarriff, countryFirst, countryId, latitude, longitude, size, forTaxi, regionsList);
        // The call is recorded as the helper's active call before execute starts, so it is already
        // registered while the blocking request is in flight.
        MapServiceHelper.getInstance().setActiveCall(call);

        try {
            Response<JsonObject> response = call.execute();
            DebugLogger.getInstance().logResponse(response, "geocoder_api");

            return response;
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);

            return null;
        }
    }
}
