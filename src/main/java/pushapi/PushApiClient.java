/*
 * Lazily created single client that registers and unregisters push devices through an injected
 * Retrofit service. The constructor runs inject(), so pushApi is set before getInstance() hands
 * the instance out. Both calls run synchronously on execute(), blocking the calling thread. They
 * log the response under the PUSH_API tag and turn any I/O or runtime failure into a logged
 * exception and a null result.
 */
package pushapi;

import com.google.gson.JsonObject;

import java.io.IOException;

import app.rx.schedulers.DebugLogger;
import retrofit2.Call;
import retrofit2.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.push.PushApiService;

public class PushApiClient {
    private static volatile PushApiClient instance;

    /**
     * Public so the injector and push.PushApiBinder can assign it; null until inject() runs.
     */
    public PushApiService pushApi;

    private PushApiClient() {
        inject();
    }

    /**
     * Double-checked locking; instance is volatile, so no thread sees it before the constructor
     * finishes.
     */
    public static PushApiClient getInstance() {
        if (instance == null) {
            synchronized (PushApiClient.class) {
                if (instance == null) {
                    instance = new PushApiClient();
                }
            }
        }

        return instance;
    }

    private void inject() {
        TaxophoneApplication.getApplication().injector.getComponent().inject(this);
    }

    /**
     * A null result means the call failed before any response arrived, and callers must check for
     * it; an HTTP error status still comes back as a Response.
     */
    public Response<JsonObject> registerDevice(JsonObject deviceInfo) {
        Call<JsonObject> pushDeviceCall = pushApi.registerDevice(deviceInfo);
        try {
            Response<JsonObject> resp = pushDeviceCall.execute();
            DebugLogger.getInstance().logResponse(resp, "PUSH_API");
            return resp;
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Same flow as registerDevice, sending only the token host.
     */
    public Response<JsonObject> unregisterDevice(String tokenHost) {
        Call<JsonObject> unregisterPushDeviceCall = pushApi.unregisterDevice(tokenHost);
        try {
            Response<JsonObject> resp = unregisterPushDeviceCall.execute();
            DebugLogger.getInstance().logResponse(resp, "PUSH_API");
            return resp;
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            return null;
        }
    }
}
