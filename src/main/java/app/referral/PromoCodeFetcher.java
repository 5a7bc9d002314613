/*
 * Fetches a client's promo code statuses with the current access token and maps the JSON envelope
 * to a list. Invalid input and failed requests surface as a thrown Exception rather than an empty
 * result.
 */
package app.referral;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import app.wiring.ApiClient;

import auth.AuthManager;

import promocode.PromoStatus;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class PromoCodeFetcher {

    public static List<PromoStatus> fetchPromoCodes(int clientId) throws Exception {
        if (clientId <= 0) {
            throw new Exception("Client id cannot be less than 1");
        }
        String token = AuthManager.getInstance().getAccessToken();
        if (token == null || token.isEmpty()) {
            throw new Exception("Auth token cannot be empty");
        }
        Response<JsonObject> response = ApiClient.getInstance().getPromoCodes(token, clientId);
        if (response != null && response.isSuccessful() && response.body() != null) {
            JsonObject root = response.body();
            int code = root.get("code").getAsInt();
            // Envelope code 110 returns an empty list at once, without reading "data".
            if (code == 110) {
                return new ArrayList<>();
            }
            JsonArray dataArray = root.get("data")
                    .getAsJsonObject()
                    .get("promo_codes")
                    .getAsJsonArray();
            // Fields marked final, transient or static are skipped, so only the plain instance
            // fields of PromoStatus are filled from each array element.
            return new GsonBuilder()
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC
                    ).create()
                    .fromJson(dataArray, new TypeToken<ArrayList<PromoStatus>>() {
                            }.getType()
                    );
        }
        // Reached for a null response, a non-2xx status or an empty body.
        throw new Exception("Common request error");
    }
}
