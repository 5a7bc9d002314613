/*
 * Sends a client invoice to the server and turns the reply into a result. The invoice is checked
 * for null and validity, serialized with Gson, re-parsed into a JsonObject and sent with the
 * current access token. A successful reply with code 0 returns true, code 162 throws
 * RequestRejectedException, and anything else returns false.
 */
package app.payment2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import auth.AuthManager;

import retrofit2.Response;

import app.wiring.ApiClient;

import ru.zenrenix.taxophone.provider.payment_provider.models.ClientInvoice;

import app.rx.schedulers.DebugLogger;

public class PaymentRequestSender {

    public static boolean send(ClientInvoice clientInvoice) throws Exception {
        if(clientInvoice == null) {
            throw new Exception("Request param can't be null");
        }

        if(!clientInvoice.isValid()) {
            throw new Exception("Request param can't be empty");
        }

        String accessToken = AuthManager.getInstance().getAccessToken();
        String sendJson = new Gson().toJson(clientInvoice);
        // The round trip through a string gives the API call a JsonObject tree rather than the
        // model object.
        JsonObject jsonObject = JsonParser.parseString(sendJson).getAsJsonObject();

        Response<JsonObject> response = ApiClient.getInstance().sendInvoice(accessToken, jsonObject);

        try {
            if(response != null && response.isSuccessful() && response.body() != null) {
                JsonObject result = response.body();

                int code = result.get("code").getAsInt();
                if(code == 162) {
                    // Not covered by the catch below, so this propagates to the caller, unlike
                    // parse errors.
                    throw new RequestRejectedException();
                }
                if(code == 0) {
                    return true;
                }
            }
        } catch (JsonParseException | IllegalStateException ex) {
            // A body whose code cannot be read as an int ends here: logged, then false.
            DebugLogger.getInstance().logException(ex);
        }

        // Reached for an unsuccessful response, a null response or body, a code other than 0 or
        // 162, or a logged parse failure.
        return false;
    }

    public static class RequestRejectedException extends Exception {}
}
