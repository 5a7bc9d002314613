/*
 * Turns Gson JsonObject trees into app model objects through one Gson instance, which the
 * constructor configures and every parse method shares. Four model types are read by registered
 * custom deserializers. VtmGroupInfo has none, so Gson maps it by reflection under the field
 * exclusions set up there.
 */
package jsonparse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;

import app.config.ConfigDeserializer;

import app.crew2.CrewGroupsDeserializer;

import app.requirements2.RequirementsDeserializer;

import contacts.ContactInfoHolder;

import crew.ClientCrewTypes;

import json.JsonDataObject;

import newsdata.NewsDeserializer;

import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class JsonModelParser {

    private final Gson gson;

    public JsonModelParser() {
        // Listing modifiers replaces Gson's default exclusion of transient and static fields, so
        // final fields are skipped as well and are never filled from JSON by reflection.
        gson = new GsonBuilder()
                .registerTypeAdapter(RequirementsSnapshot.class, new RequirementsDeserializer())
                .registerTypeAdapter(ClientCrewTypes.class, new CrewGroupsDeserializer())
                .registerTypeAdapter(ContactInfoHolder.class, new ConfigDeserializer())
                .registerTypeAdapter(JsonDataObject.class, new NewsDeserializer())
                .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC)
                .create();
    }

    public JsonDataObject parseJsonDataObject(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        // A null jsonObject makes fromJson return null. A JsonObject whose shape a deserializer or
        // reflective adapter rejects surfaces as JsonParseException or IllegalStateException.
        return gson.fromJson(jsonObject, JsonDataObject.class);
    }

    public ClientCrewTypes parseClientCrewTypes(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        return gson.fromJson(jsonObject, ClientCrewTypes.class);
    }

    public RequirementsSnapshot parseRequirements(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        return gson.fromJson(jsonObject, RequirementsSnapshot.class);
    }

    public ContactInfoHolder parseContactInfoHolder(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        return gson.fromJson(jsonObject, ContactInfoHolder.class);
    }

    public VtmGroupInfo parseVtmGroupInfo(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        // No adapter is registered for VtmGroupInfo, so this call relies entirely on reflective
        // mapping of its non-excluded fields.
        return gson.fromJson(jsonObject, VtmGroupInfo.class);
    }
}
