package yandex;

import com.google.gson.JsonObject;

import java.io.IOException;

import app.rx.schedulers.DebugLogger;
import retrofit2.Call;
import retrofit2.Response;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.yandex.YandexApiService;

/**
 * Blocking access to the geocoder and locator service, for code that already runs off the main
 * thread; a call that cannot reach the service gives null.
 */
public class RetrofitClient {
    private static RetrofitClient instance;

    // Set by the app component (RetrofitClientInjector).
    YandexApiService yandexApiService;

    private RetrofitClient() {
        TaxophoneApplication.getApplication().getInjector().getComponent().inject(this);
    }

    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    private static Response<JsonObject> execute(Call<JsonObject> call) {
        try {
            return call.execute();
        } catch (IOException e) {
            DebugLogger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> geocode(String address, String format, String responseFormat) {
        return execute(yandexApiService.geocode(address, format, responseFormat));
    }

    // coordinates are "longitude,latitude".
    public Response<JsonObject> geocodeCoordinates(String coordinates) {
        return execute(yandexApiService.geocodeCoordinates(coordinates));
    }

    public Response<JsonObject> locate(JsonObject body) {
        return execute(yandexApiService.locate(body));
    }
}
