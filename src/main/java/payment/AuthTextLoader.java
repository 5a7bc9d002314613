/*
 * Fetches the agreement text for the session's client and the selected service through PaymentApi
 * and returns the meta.text string from the JSON body. Every failure reaches the caller as a bare
 * IOException: a missing or unsuccessful response, an empty body, or an unexpected JSON shape.
 * Only the shape errors are passed to DebugLogger first.
 */
package payment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import api.payment.PaymentApi;

import app.events.VirtualServiceManager;

import app.session.SessionManager;

import java.io.IOException;

import app.rx.schedulers.DebugLogger;

import retrofit2.Response;

public class AuthTextLoader {
    public static String fetchAuthText() throws IOException {
        String clientId = SessionManager.getInstance().getClientId();
        String serviceKey = VirtualServiceManager.getInstance().getSelectedServiceName();
        Response<JsonObject> response = PaymentApi.getInstance().getAgreement(clientId, serviceKey);
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject body = response.body();
        try {
            if (body == null) {
                // IOException is not one of the caught types, so this one leaves the method
                // directly and is not logged.
                throw new IOException();
            }
            // Expects {"meta":{"text":...}}; a missing key or a null text ends in the IOException
            // below too.
            return body.get("meta").getAsJsonObject().get("text").getAsString();
        } catch (JsonParseException | IllegalStateException | NullPointerException
                | UnsupportedOperationException e) {
            DebugLogger.getInstance().logException(e);
            throw new IOException();
        }
    }
}
