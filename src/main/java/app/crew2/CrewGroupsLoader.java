/*
 * Fetches crew groups synchronously through ApiClient. The body is handed to JsonModelParser only
 * when the HTTP call succeeded and the body's "code" field is 0. A null response, an HTTP failure,
 * a null body and a nonzero code all end in a bare IOException.
 */
package app.crew2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import crew.ClientCrewTypes;

import jsonparse.JsonModelParser;

import app.wiring.ApiClient;

public class CrewGroupsLoader {
    public static ClientCrewTypes fetchCrewTypes() throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response = ApiClient.getApi().getCrewGroups();
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if(jsonObject == null){
                throw new IOException();
            }
            // A body without "code" makes get return null, so this line throws
            // NullPointerException, not IOException.
            int code = jsonObject.get("code").getAsInt();
            if (code == 0) {
                JsonModelParser parser = new JsonModelParser();
                return parser.parseClientCrewTypes(jsonObject);
            }
        }
        throw new IOException();
    }
}
