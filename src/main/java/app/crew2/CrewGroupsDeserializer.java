/*
 * Turns a JSON envelope into ClientCrewTypes. It reads an optional "timestamp", then takes the
 * "crew_groups" array under "data" and binds it to a list of CrewType. The timestamp and the list
 * go to the ClientCrewTypes constructor in that order.
 */
package app.crew2;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import crew.ClientCrewTypes;

public class CrewGroupsDeserializer implements JsonDeserializer<ClientCrewTypes> {
    @Override
    public ClientCrewTypes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // "timestamp"
        long timestamp = -1;
        // When the key is absent the timestamp stays -1.
        if (jsonObject.get("timestamp") != null) {
            timestamp = jsonObject.get("timestamp").getAsLong();
        }
        // "data"
        JsonObject dataJson = jsonObject.get("data").getAsJsonObject();
        // "crew_groups"
        JsonArray crewTypeJsonArray = dataJson.get("crew_groups").getAsJsonArray();
        // A separate Gson is built here instead of using context, so adapters registered on the
        // calling Gson are not applied to the CrewType elements. Final, transient and static
        // fields are skipped during binding.
        List<CrewType> crewTypes = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create()
                .fromJson(crewTypeJsonArray, new TypeToken<ArrayList<CrewType>>() {}.getType());
        return new ClientCrewTypes(timestamp, crewTypes);
    }

}
