package newsdata;

import com.google.gson.JsonObject;

import java.io.IOException;

import app.wiring.ApiClient;
import json.JsonDataObject;
import jsonparse.JsonModelParser;
import retrofit2.Response;

/**
 * Loads the selected company's customization (the settings the screens read through AddressCache).
 */
public class NewsFetcher {

    /**
     * No answer, a failed one, an empty body or a nonzero "code" all end in an IOException.
     */
    public static JsonDataObject fetchNews() throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getCustomization();
        JsonObject body = response != null && response.isSuccessful() ? response.body() : null;
        if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
            throw new IOException();
        }
        return new JsonModelParser().parseJsonDataObject(body);
    }
}
