/*
 * Checks a promo code with the server and updates local promo state from the answer. loadReferral
 * wraps requestReferral in a Single. requestReferral checks that a client exists, calls
 * checkPromoCode and hands the body to parseReferralResponse, which records the code in
 * ReferralPrefs according to its kind and adds it to PromoManager through storeReferral.
 * refreshReferral repeats the same request for a code already in the list and then updates or
 * deselects it, returning the input unchanged when the request fails.
 */
package app.referral;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import app.promo.PromoManager;

import app.referral2.ReferralPrefs;

import app.session.SessionManager;

import app.wiring.ApiClient;

import auth.AuthManager;

import clientinfo.ClientInfoRepository;

import promocode.PromoCode;
import promocode.PromoStatus;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import io.reactivex.Single;

public class ReferralService {

    /**
     * Ignores statuses without a kind. The new code is placed after the existing ones: with two
     * promos listed it gets index 2, and it gets 0 when the list is empty or null.
     */
    private void storeReferral(PromoStatus promoStatus) {
        if (promoStatus == null || TextUtils.isEmpty(promoStatus.getKind())) {
            return;
        }
        PromoManager promoManager = PromoManager.getInstance();
        List<PromoCode> promos = promoManager.getPromos();
        int index = 0;
        if (promos != null && !promos.isEmpty()) {
            index = promos.size();
        }
        PromoCode code = new PromoCode(promoStatus, index);
        // Referral codes take their amount text from PromoManager.getPromoCode() rather than from
        // the status.
        if (promoStatus.getKind().equals("referral")) {
            code.setAmountText( promoManager.getPromoCode());
        }
        // Added only when PromoManager returned a list that holds no equal code, so a null list
        // means nothing is added.
        if (promos != null && !promos.contains(code)) {
            promoManager.addPromo(code);
        }
    }


    private PromoStatus fetchReferral(String promoCode) throws Exception {
        return requestReferral(promoCode);
    }

    private PromoStatus parseReferralResponse(JsonObject root, String promoCode) throws IOException {
        try {
            // Failures are reported as an IOException whose message is a code: "-1" for a missing
            // body or malformed JSON, or the server's non-zero code as a string, e.g. "5".
            if (root == null) {
                throw new IOException(String.valueOf(-1));
            }

            JsonElement dataElement;
            int code = root.get("code").getAsInt();
            if (code != 0) {
                throw new IOException(String.valueOf(code));
            }
            dataElement = root.get("data");
            // A missing or non-object "data" with code 0 is not an error; it yields an unknown
            // status.
            if (dataElement == null || !dataElement.isJsonObject()) {
                return PromoStatus.createUnknown();
            }
            JsonObject dataObj = dataElement.getAsJsonObject();
            PromoStatus infoObject = new GsonBuilder()
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC
                    ).create()
                    .fromJson(dataObj, new TypeToken<PromoStatus>(
                            ) {
                            }.getType()
                    );
            // The key comes from the requested code, not from the response, so the status carries
            // the code that was checked.
            infoObject.setKey(promoCode);
            if (!TextUtils.isEmpty(infoObject.getKind())) {
                String kind = infoObject.getKind();
                final String referralKind = "referral";
                final String promoKind = "promo";
                // Any other kind clears both stored codes
                if (!kind.equals(referralKind) && !kind.equals(promoKind)) {
                    ReferralPrefs.setInvitePromoCode("");
                    ReferralPrefs.setPromoCode("");
                    return infoObject;
                }
                // An already activated code is returned without storing it
                if (infoObject.isActivated()) {
                    return infoObject;
                }
                // Only one of the two stored codes is kept at a time: a referral code clears the
                // plain promo code and the reverse, and the code is then added to the promo list.
                if (kind.equals(referralKind)) {
                    ReferralPrefs.setInvitePromoCode(promoCode);
                    ReferralPrefs.setPromoCode("");
                } else {
                    ReferralPrefs.setPromoCode(promoCode);
                    ReferralPrefs.setInvitePromoCode("");
                }
                storeReferral(infoObject);
                return infoObject;
            }
            return PromoStatus.createUnknown();
        } catch (IllegalStateException | JsonParseException ex) {
            // Gson and the JsonElement accessors throw these on unexpected shapes, and mapping
            // them to "-1" keeps the single error form that requestReferral's callers see.
            throw new IOException(String.valueOf(-1));
        }
    }

    private PromoStatus requestReferral(String promoCode) throws IOException {
        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        ClientInfo clientInfo = clientInfoRepository.getCurrentClient();
        // Without a registered client there is no client id to send, so no request is made.
        if (clientInfo == null) {
            throw new IOException("client not registerer");
        }
        AuthManager authManager = AuthManager.getInstance();
        String authToken = authManager.getAccessToken();
        SessionManager sessionManager = SessionManager.getInstance();
        String clientToken = sessionManager.getClientId();
        int clientId = clientInfo.getClientId();
        Response<JsonObject> response = ApiClient.getInstance().checkPromoCode(authToken, clientToken, promoCode, clientId);
        if (response == null || !response.isSuccessful()) {
            throw new IOException(String.valueOf(-1));
        }
        return parseReferralResponse(response.body(), promoCode);
    }

    /**
     * The request runs only when the Single is subscribed, on whatever scheduler the caller
     * chooses.
     */
    public Single<PromoStatus> loadReferral(String promoCode) {
        return Single.fromCallable(() -> fetchReferral(promoCode));
    }

    public PromoCode refreshReferral(PromoCode promoCode) {
        if (promoCode == null || promoCode.getCode() == null) {
            return promoCode;
        }
        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        ClientInfo clientInfo = clientInfoRepository.getCurrentClient();
        if (clientInfo == null) {
            return promoCode;
        }
        AuthManager authManager = AuthManager.getInstance();
        String authToken = authManager.getAccessToken();
        SessionManager sessionManager = SessionManager.getInstance();
        String clientToken = sessionManager.getClientId();
        int clientId = clientInfo.getClientId();
        Response<JsonObject> response = ApiClient.getInstance().checkPromoCode(authToken, clientToken, promoCode.getCode(), clientId);
        // Each failed or empty response returns the input untouched and leaves PromoManager
        // unchanged.
        if (response == null || !response.isSuccessful()) {
            return promoCode;
        }
        JsonObject root = response.body();
        if (root == null) {
            return promoCode;
        }
        int code = root.get("code").getAsInt();
        JsonObject dataObject;
        JsonElement dataElement = root.get("data");
        if (dataElement == null || !dataElement.isJsonObject()) {
            return promoCode;
        }
        dataObject = dataElement.getAsJsonObject();
        PromoStatus status = new GsonBuilder()
                .excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC)
                .create()
                .fromJson(
                        dataObject,
                        new TypeToken<PromoStatus>() {
                        }.getType()
                );
        status.setKey(promoCode.getCode());
        PromoManager manager = PromoManager.getInstance();
        // A success code with a null, "referral" or "promo" kind replaces the entry at the code's
        // existing position. Any other outcome keeps the passed code through saveSelectedPromo and
        // clears the selected code if it equals this one, ignoring case.
        if (code == 0 && (status.getKind() == null
                || status.getKind().equals("referral")
                || status.getKind().equals("promo"))
        ) {
            manager.updatePromo(new PromoCode(status, promoCode.getPosition()));
        } else {
            manager.saveSelectedPromo(promoCode);
            String selectedCode = manager.getSelectedCode();
            if (!selectedCode.isEmpty()
                    && promoCode.getCode() != null
                    && promoCode.getCode().equalsIgnoreCase(selectedCode)) {
                manager.clearSelectedCode();
            }
        }
        // Returns the argument, not the refreshed PromoCode; the updated data is reached through
        // PromoManager.
        return promoCode;
    }

}
