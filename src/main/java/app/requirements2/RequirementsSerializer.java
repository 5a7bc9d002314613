/*
 * Writes a RequirementsSnapshot in the shape RequirementsDeserializer reads back: a top-level
 * timestamp and a data object whose crew_props array holds each requirement, serialized in list
 * order through the calling Gson's context.
 */
package app.requirements2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;

public class RequirementsSerializer implements JsonSerializer<RequirementsSnapshot> {
    @Override
    public JsonElement serialize(RequirementsSnapshot src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject snapshot = new JsonObject();
        // A -1 timestamp from a snapshot parsed without one is written back as -1.
        snapshot.addProperty("timestamp", src.getTimestamp());
        JsonArray requirements = new JsonArray();
        for (Requirement requirement : src.getRequirements()) {
            requirements.add(context.serialize(requirement));
        }
        JsonObject data = new JsonObject();
        data.add("crew_props", requirements);
        snapshot.add("data", data);
        return snapshot;
    }
}
