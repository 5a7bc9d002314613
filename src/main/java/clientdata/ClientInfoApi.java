/*
 * Wraps the account endpoints of ApiClient. Each public method makes its call, then passes the
 * reply through data(), which either throws an IOException or yields the reply's "data" object.
 * The list calls turn a named array inside that object into model objects with Gson. The update
 * calls only need data() not to throw.
 */
package clientdata;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.wiring.ApiClient;
import auth.AuthManager;
import retrofit2.Response;
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * Server calls about the client accounts; a reply without code 0 is an IOException.
 */
public final class ClientInfoApi {

    private ClientInfoApi() {
    }

    /**
     * A null reply or body, or a body with no "code", fails as "no reply". A non-zero code fails
     * with "descr", or else with the code: {"code":3} gives "error 3". A missing or non-object
     * "data" gives an empty object, so callers can read fields without null checks.
     */
    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        if (body == null || body.get("code") == null) throw new IOException("no reply");
        if (body.get("code").getAsInt() != 0) {
            throw new IOException(body.get("descr") != null ? body.get("descr").getAsString() : "error " + body.get("code"));
        }
        return body.get("data") != null && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
    }

    private static List<ClientInfo> clients(Response<JsonObject> response) throws IOException {
        JsonArray array = data(response).getAsJsonArray("clients");
        return new Gson().fromJson(array, new TypeToken<List<ClientInfo>>() {
        }.getType());
    }

    public static List<ClientInfo> getClientInfos(String authToken) throws IOException {
        return clients(ApiClient.getInstance().getClientInfos(authToken));
    }

    public static List<ClientInfo> getClients(String authToken) throws IOException {
        return clients(ApiClient.getInstance().getClients(authToken));
    }

    public static Boolean updateClientProfile(String authToken, String vtmKey, JsonObject profile) throws IOException {
        // The reply's data is dropped; reaching the return means the server answered with code 0.
        data(ApiClient.getInstance().updateClientProfile(authToken, vtmKey, profile));
        return Boolean.TRUE;
    }

    public static Boolean changeFamilyAccount(String authToken, JsonObject request) throws IOException {
        data(ApiClient.getInstance().changeFamilyAccount(authToken, request));
        return Boolean.TRUE;
    }

    /** Emits the id of the added, edited or removed employee. */
    public static Integer changeEmployee(String authToken, JsonObject request) throws IOException {
        JsonObject data = data(ApiClient.getInstance().changeEmployee(authToken, request));
        // Gives 0 when the reply carries no employee_id.
        return data.get("employee_id") != null ? data.get("employee_id").getAsInt() : 0;
    }

    /**
     * The balance screen passes the account's client id, the page size and the offset, in that
     * order; the token names the account holder, and the screen sorts receipts from expenses itself.
     */
    public static List<AccountHistoryItem> getAccountHistory(AccountHistoryItem.AccountKind kind, int clientId, int limit, int offset)
            throws IOException {
        // The kind goes as its enum name in lower case with a fixed locale, so the text does not
        // change with the device language. The offset is passed before the limit, then 0.
        Response<JsonObject> response = ApiClient.getInstance().getAccountHistory(AuthManager.getInstance().getAccessToken(),
                kind.name().toLowerCase(Locale.US), offset, limit, 0);
        JsonArray operations = data(response).getAsJsonArray("operations");
        return new Gson().fromJson(operations, new TypeToken<List<AccountHistoryItem>>() {
        }.getType());
    }
}
