package newsdata;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import json.JsonDataObject;

/**
 * Reads a {@link JsonDataObject} from the shape {"timestamp": long, "data": {...}}, as
 * ConfigDeserializer does for the contact info.
 */
public class NewsDeserializer implements JsonDeserializer<JsonDataObject> {

    @Override
    public JsonDataObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        long timestamp = jsonObject.get("timestamp") != null ? jsonObject.get("timestamp").getAsLong() : -1;
        JsonElement data = jsonObject.get("data");
        if (data == null || !data.isJsonObject()) {
            throw new JsonParseException("No data object");
        }
        return new JsonDataObject(timestamp, data.getAsJsonObject());
    }
}
