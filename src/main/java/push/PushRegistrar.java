/*
 * Registers and unregisters this device's push token with the backend through the PushApiClient
 * singleton. Registration needs a stored push token, an access token from AuthManager and an
 * install id from SessionManager, and it records the outcome in PushStorage. Unregistration needs
 * only the token passed in.
 */
package push;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import app.session.SessionManager;

import storage.PushStorage;

import auth.AuthManager;

import pushapi.PushApiClient;

import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class PushRegistrar {

    /**
     * In silent mode a missing value returns true instead of throwing, and the method returns true
     * even when the request fails. Only the flag saved through PushStorage.setPushTokenRegistered
     * then shows the real outcome.
     */
    public boolean registerPushToken(boolean silent) throws IllegalStateException {
        String pushToken = PushStorage.getPushToken();
        if (TextUtils.isEmpty(pushToken))
            if (silent)
                return true;
            else
                throw new IllegalStateException("empty push token error");

        String accessToken = AuthManager.getInstance().getAccessToken();
        if (TextUtils.isEmpty(accessToken))
            if (silent)
                return true;
            else
                throw new IllegalStateException("empty auth token error");

        String deviceId = SessionManager.getInstance().getInstallId();
        if (TextUtils.isEmpty(deviceId))
            if (silent)
                return true;
            else
                throw new IllegalStateException("empty version name error");

        String appKey = getSenderId();
        JsonObject body = buildRegistrationBody(appKey, pushToken, accessToken, deviceId);
        Response<JsonObject> response =  PushApiClient.getInstance().registerDevice(body);
        // Success needs a non-null response, isSuccessful() and a code of exactly 200, so another
        // 2xx code such as 204 is stored as not registered.
        boolean isOkay = response != null && response.isSuccessful() && response.code() == 200;
        PushStorage.setPushTokenRegistered(isOkay);

        return silent ? true : isOkay;
    }

    public boolean unregisterPushToken(String pushToken, boolean wait) {
        if (TextUtils.isEmpty(pushToken))
            throw new IllegalStateException("empty auth token error");

        // The client's result is not inspected; true is returned once the call comes back.
        PushApiClient.getInstance().unregisterDevice(pushToken);
        return true;
    }

    private String getSenderId() {
        // The gcm_defaultSenderId string resource is what gets sent as app_key.
        return TaxophoneApplication.instance().getResources().getString(R.string.gcm_defaultSenderId);
    }

    private JsonObject buildRegistrationBody(String senderId, String pushToken, String accessToken, String deviceId) {
        JsonObject body = new JsonObject();
        body.addProperty("platform", "android");
        body.addProperty("push_token", pushToken);
        body.addProperty("device_id", accessToken);
        body.addProperty("release", deviceId);
        body.addProperty("app_key", senderId);

        return body;
    }
}
