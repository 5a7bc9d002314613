/*
 * Makes three road-event server calls through ApiClient and turns their JSON replies into results
 * or exceptions. Each call throws IOException when the response is missing, unsuccessful or has no
 * body, then reads an integer "code" where 0 means success. sendRoadEvent maps codes 127 and 128
 * to IllegalStateException. The two fetch methods require a non-empty wId, parse an array under
 * "data" with Gson into DTO lists, and wrap each non-null DTO in a domain object.
 */
package velvadex;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import app.wiring.ApiClient;

import errors.ApiErrorCodes;

import velvadex.RoadEvent;
import velvadex.models.RoadEventDto;
import velvadex.RoadEventSelection;
import velvadex.RoadEventType;
import velvadex.models.RoadEventTypeDto;

public class RoadEventApi {

    /**
     * Validation in RoadEventMapper runs first, so a null selection, an unknown type or missing
     * coordinates throws before any request is made.
     */
    public static boolean sendRoadEvent(RoadEventSelection selection, String wId, String ibmId) throws JsonParseException, IllegalStateException, IOException {
        JsonObject requestBody = RoadEventMapper.toJsonObject(selection);

        Response<JsonObject> response;

        response = ApiClient.getApi().sendRoadEvent(wId, ibmId, requestBody);
        if (response == null || !response.isSuccessful()) {
            throw new IOException("unsuccessful request");
        }

        JsonObject body = response.body();
        if (body == null) {
            throw new IOException("request body = null");
        }

        // Gson returns null for an absent member, so a reply without "code" ends in
        // NullPointerException rather than one of the exceptions below.
        JsonElement errorCodeSrc = body.get("code");
        int errorCode = errorCodeSrc.getAsInt();
        if (errorCode == 0) {
            return true;
        } else if (errorCode == 127) {
            throw new IllegalStateException("road events not used");
        } else if (errorCode == 128) {
            throw new IllegalStateException("road type not found");
        } else {
            throw new IOException("unsuccessful request");
        }
    }

    public static List<RoadEventType> fetchEventTypes(String wId, String ibmId) throws IOException, IllegalArgumentException {
        // TextUtils.isEmpty covers both null and "", so the request is never sent without a wId;
        // ibmId is passed unchecked.
        if (TextUtils.isEmpty(wId)) {
            throw new IllegalArgumentException("authorized users only");
        }

        Response<JsonObject> response;

        response = ApiClient.getApi().getRoadEventTypes(wId, ibmId);
        if (response == null || !response.isSuccessful()) {
            throw new IOException("unsuccessful request");
        }

        JsonObject body = response.body();
        if (body == null) {
            throw new IOException("request body = null");
        }

        JsonElement errorCodeSrc = body.get("code");
        int errorCode = errorCodeSrc.getAsInt();
        if (errorCode == 0) {
            // Expects {"code":0,"data":{"road_event_types":[...]}}; a missing "data" or array
            // member throws NullPointerException.
            JsonObject responseBodyData = body.get("data").getAsJsonObject();
            JsonArray eventTypesSource = responseBodyData.get("road_event_types").getAsJsonArray();

            // final, transient and static fields are skipped
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(16, 128, 8)
                    .create();

            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // RoadEventTypeDto objects rather than maps.
            Type eventTypesListType = new TypeToken<ArrayList<RoadEventTypeDto>>() {
            }.getType();

            ArrayList<RoadEventTypeDto> eventTypesDto = gson.fromJson(eventTypesSource, eventTypesListType);

            return toEventTypes(eventTypesDto);
        }

        // Every non-zero code ends here with IOException.
        throw new IOException("unsuccessful request");
    }

    public static List<RoadEvent> fetchVelvaDex(String wId, String ibmId) throws IOException, IllegalArgumentException {
        if (TextUtils.isEmpty(wId)) {
            throw new IllegalArgumentException("authorized users only");
        }

        Response<JsonObject> response;

        response = ApiClient.getApi().getVelvaDex(wId, ibmId);

        if (response == null || !response.isSuccessful()) {
            throw new IOException("unsuccessful request");
        }

        JsonObject body = response.body();
        if (body == null) {
            throw new IOException("request body = null");
        }

        JsonElement errorCodeSrc = body.get("code");
        int errorCode = errorCodeSrc.getAsInt();
        if (errorCode == 0) {
            JsonObject responseBodyData = body.get("data").getAsJsonObject();
            // Same shape as the type list, with the array under "road_events".
            JsonArray velvaDexSource = responseBodyData.get("road_events").getAsJsonArray();

            // final, transient and static fields are skipped
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(16, 128, 8)
                    .create();

            Type velvaDexListType = new TypeToken<ArrayList<RoadEventDto>>() {
            }.getType();

            ArrayList<RoadEventDto> velvaDexDto = gson.fromJson(velvaDexSource, velvaDexListType);

            return toVelvaDex(velvaDexDto);
        } else if (ApiErrorCodes.matches(errorCode)) {
            throw new ApiErrorCodes();
        }

        throw new IOException("unsuccessful request");
    }

    /**
     * Keeps order and drops null DTOs, so [a, null, b] becomes two events; a null or empty source
     * gives an empty list.
     */
    private static List<RoadEvent> toVelvaDex(ArrayList<RoadEventDto> source) {
        final List<RoadEvent> velvaDex = new ArrayList<>();

        if (source == null || source.isEmpty())
            return velvaDex;

        for (RoadEventDto dto : source) {
            if (dto == null)
                continue;

            RoadEvent roadEvent = new RoadEvent(dto);
            velvaDex.add(roadEvent);
        }

        return velvaDex;
    }

    /**
     * Same rules as toVelvaDex, building RoadEventType objects.
     */
    private static List<RoadEventType> toEventTypes(ArrayList<RoadEventTypeDto> source) {
        final List<RoadEventType> roadEventTypes = new ArrayList<>();

        if (source == null || source.isEmpty())
            return roadEventTypes;

        for (RoadEventTypeDto dto : source) {
            if (dto == null)
                continue;

            RoadEventType type = new RoadEventType(dto);
            roadEventTypes.add(type);
        }

        return roadEventTypes;
    }
}
