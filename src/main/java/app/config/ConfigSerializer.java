/*
 * Writes a ContactInfoHolder as a JSON object with "timestamp" taken from getId and "data"
 * serialized through the context, the shape ConfigDeserializer reads.
 */
package app.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import contacts.ContactInfoHolder;

/**
 * Serialization helper for {@link ContactInfoHolder}
 */
public class ConfigSerializer implements JsonSerializer<ContactInfoHolder>{
    @Override
    public JsonElement serialize(ContactInfoHolder src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("timestamp", src.getId());
        jsonObject.add("data", context.serialize(src.getInfo()));

        return jsonObject;
    }
}
