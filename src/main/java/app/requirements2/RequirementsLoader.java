/*
 * Fetches the requirements over the API and parses the body into a snapshot, turning every
 * unusable response into an IOException. A snapshot comes back only for a successful HTTP response
 * whose JSON body carries code 0; a null or failed response, a missing body and any other code all
 * throw.
 */
package app.requirements2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import app.wiring.ApiClient;

import jsonparse.JsonModelParser;

import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;

public class RequirementsLoader {

    public static RequirementsSnapshot loadRequirements() throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response = ApiClient.getInstance().fetchRequirements();
        if (response != null && response.isSuccessful()) {
            JsonObject jsonResponse = response.body();
            if (jsonResponse == null) {
                throw new IOException();
            }
            if (jsonResponse.get("code").getAsInt() == 0) {
                JsonModelParser jsonModelParser = new JsonModelParser();
                return jsonModelParser.parseRequirements(jsonResponse);
            }
        }
        throw new IOException();
    }

}
