/*
 * Writes ClientCrewTypes as {"timestamp": ..., "data": {"crew_groups": [...]}}, the same layout
 * that CrewGroupsDeserializer reads. The list is built element by element before it is attached
 * under "data".
 */
package app.crew2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import crew.ClientCrewTypes;

public class CrewGroupsSerializer implements JsonSerializer<ClientCrewTypes> {
    @Override
    public JsonElement serialize(ClientCrewTypes src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject crewGroupsJson = new JsonObject();
        // "timestamp"
        crewGroupsJson.addProperty("timestamp", Long.valueOf(src.getClientId()));
        // "data":{"crew_groups":[]}
        JsonArray crewGroups = new JsonArray();
        for (CrewType crewTypeItem : src.getCrewTypes()) {
            // Each element goes through the caller's context, so any adapters registered there
            // apply. The modifier exclusions used when reading in CrewGroupsDeserializer do not
            // apply here.
            JsonElement crewTypeItemElement = context.serialize(crewTypeItem);
            crewGroups.add(crewTypeItemElement);
        }
        JsonObject dataJsonObject = new JsonObject();
        dataJsonObject.add("crew_groups", crewGroups);

        crewGroupsJson.add("data", dataJsonObject);

        return crewGroupsJson;
    }

}
