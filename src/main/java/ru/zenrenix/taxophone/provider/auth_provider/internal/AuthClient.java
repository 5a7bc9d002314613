package ru.zenrenix.taxophone.provider.auth_provider.internal;

import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import account.AccountConfig;
import account.AccountStorage;
import app.wiring.ApiClient;
import order.OrderManager;
import retrofit2.Response;

/**
 * The sign-in calls: register asks for an SMS code, signIn exchanges the phone and code for the
 * access token, which it stores with the account. Each call blocks and gives the server's code: 0
 * on success, NETWORK_ERROR when the server could not be reached or gave no answer.
 */
public class AuthClient {
    public static final int NETWORK_ERROR = 100;
    public static final int NO_CODE = 102;
    public static final int NO_PERMISSION = 109;

    private volatile int lastCode;

    public void setLastCode(Integer code) {
        lastCode = code;
    }

    public int getLastCode() {
        return lastCode;
    }

    private static JsonObject body(Response<JsonObject> response) {
        if (response == null) {
            return null;
        }
        if (response.body() != null) {
            return response.body();
        }
        try {
            JsonElement error = response.errorBody() == null ? null : JsonParser.parseString(response.errorBody().string());
            return error != null && error.isJsonObject() ? error.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static int codeOf(JsonObject body) {
        JsonElement code = body == null ? null : body.get("code");
        return code != null && code.isJsonPrimitive() ? code.getAsInt() : NETWORK_ERROR;
    }

    private static JsonObject dataOf(JsonObject body) {
        JsonElement data = body == null ? null : body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject data, String name) {
        JsonElement value = data.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static void saveProfile(String name, String email) {
        if (!TextUtils.isEmpty(name)) {
            AccountStorage.saveName(name);
        }
        if (!TextUtils.isEmpty(email)) {
            AccountStorage.saveEmail(email);
        }
    }

    /**
     * A new code replaces the stored one, which the server no longer takes.
     */
    @WorkerThread
    public Integer register(String phone, String password, String name, String email, boolean remember) {
        JsonObject body = body(ApiClient.getInstance().register(phone, password, name, email, remember));
        int code = codeOf(body);
        if (code == 0) {
            AccountStorage.savePhone(phone);
            AccountStorage.saveCode("");
            AccountStorage.saveCodeRequestTime(System.currentTimeMillis());
            saveProfile(name, email);
            AccountConfig.update(dataOf(body));
        }
        return code;
    }

    @WorkerThread
    public Integer requestSession(String phone, String platformId) {
        return codeOf(body(ApiClient.getInstance().requestSession(phone, platformId)));
    }

    /**
     * On success the token (data.token), the phone and the code that signs in again are stored,
     * and the client list has to be chosen from anew.
     */
    @WorkerThread
    public Integer signIn(String phone, String password, String name, String email, boolean secure) {
        JsonObject body = body(ApiClient.getInstance().signIn(phone, password, name, email, secure));
        int code = codeOf(body);
        JsonObject data = dataOf(body);
        String token = string(data, "token");
        if (code == 0 && TextUtils.isEmpty(token)) {
            code = NETWORK_ERROR;
        }
        if (code == 0) {
            AccountStorage.saveAccessToken(token);
            AccountStorage.savePhone(phone);
            AccountStorage.saveCode(password);
            AccountStorage.saveClientId(string(data, "client_id"));
            AccountStorage.setClientSelectionPending(true);
            saveProfile(name != null ? name : string(data, "name"), email);
            AccountConfig.onSignedIn(secure);
            AccountConfig.update(data);
        }
        return code;
    }

    /**
     * Checks the stored token for the given phone; without a token there is nothing to check.
     */
    @WorkerThread
    public Integer checkToken(String phone) {
        String token = AccountStorage.getAccessToken();
        if (TextUtils.isEmpty(token)) {
            return NO_CODE;
        }
        JsonObject body = body(ApiClient.getInstance().checkToken(token, phone));
        int code = codeOf(body);
        if (code != NETWORK_ERROR) {
            AccountConfig.onTokenChecked(code == 0);
            AccountConfig.update(dataOf(body));
        }
        return code;
    }

    /**
     * Ends the account's session on the server (the account deletion screen's request). With an
     * order in progress nothing is sent; a refusal for lack of permission (109) is thrown.
     */
    @WorkerThread
    public Boolean logout() throws IOException {
        String token = AccountStorage.getAccessToken();
        if (TextUtils.isEmpty(token)) {
            return true;
        }
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            throw new AuthSmsException.ActiveOrderException();
        }
        int code = codeOf(body(ApiClient.getInstance().logout(token)));
        setLastCode(code);
        if (code == NO_PERMISSION) {
            throw new AuthSmsException.NoPermissionException();
        }
        return code == 0;
    }
}
