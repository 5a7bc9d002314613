/*
 * Loads one configuration by key through ApiClient and parses it with JsonModelParser.
 */
package app.config;

import com.google.gson.JsonObject;

import java.io.IOException;

import contacts.ContactInfoHolder;
import jsonparse.JsonModelParser;
import retrofit2.Response;

import app.wiring.ApiClient;

/**
 * Instance for configuration loading from server
 */
public class ConfigFetcher {

    public static ContactInfoHolder fetchConfig(String configKey) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getConfig(configKey);

        // Every failure case here and below throws an IOException without a message: no response,
        // a non-success HTTP status, an empty body, or a non-zero "code".
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject jsonObject = response.body();
        if (jsonObject == null) {
            throw new IOException();
        }

        // The body must contain "code"; 0 means success.
        int code = jsonObject.get("code").getAsInt();
        if (code == 0) {
            JsonModelParser parser = new JsonModelParser();
            return parser.parseContactInfoHolder(jsonObject);
        } else {
            throw new IOException();
        }
    }
}
