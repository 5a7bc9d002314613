/*
 * Runs a blocking item search through the AllaLin API and feeds the body to the shared parser, so
 * searchItems gets an empty list rather than null whenever the call fails.
 */
package gis;

import com.google.gson.JsonObject;

import java.io.IOException;

import java.util.ArrayList;

import address.model.SuggestedAddress;

import retrofit2.Response;

import app.rx.schedulers.DebugLogger;

import allalin.ApiFactory;

/**
 * A second search endpoint whose results go through the same parser as AllaLinSearch.
 */
public class AllaLinRequest {

    /**
     * The parser holds no state, so one static instance serves every call.
     */
    private static final AllaLinParser parser = new AllaLinParser();

    /**
     * execute() blocks the calling thread; a network error, an unsuccessful HTTP status or an
     * empty body all yield null.
     */
    private static JsonObject requestJson(String q, String type, String region_id,
                                          String sort_point, String fields, String key,
                                          String output) {
        Response<JsonObject> response;
        try {
            response = ApiFactory.getAllaLinApi().searchItems(q, type, region_id, sort_point,
                    fields, key, output).execute();
        } catch (IOException e) {
            // A network failure counts as no response.
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        if (response == null || response.body() == null || !response.isSuccessful()) {
            DebugLogger.getInstance().debugWithTag(AllaLinRequest.class, "DOUBLE_GIS_API", "response или response.body null");
            return null;
        }
        return response.body();
    }

    public static ArrayList<SuggestedAddress> searchItems(String q, String type,
                                                          String region_id, String sort_point,
                                                          String fields, String key,
                                                          String output) {
        JsonObject jObj = requestJson(q, type, region_id, sort_point, fields, key, output);
        ArrayList<SuggestedAddress> items = parser.parseItems(jObj);
        // The parsed list is copied into a new list before being returned.
        return new ArrayList<>(items);
    }

}
