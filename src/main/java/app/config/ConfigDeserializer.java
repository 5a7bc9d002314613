/*
 * Rebuilds a ContactInfoHolder from the object format that ConfigSerializer writes: a numeric
 * "timestamp" and a "data" object holding the ContactInfo.
 */
package app.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import contacts.ContactInfo;
import contacts.ContactInfoHolder;

/**
 * Deserialization of {@link ContactInfoHolder}
 */
public class ConfigDeserializer implements JsonDeserializer<ContactInfoHolder> {

    @Override
    public ContactInfoHolder deserialize(JsonElement json,
                                         Type typeOfT,
                                         JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // An absent "timestamp" becomes -1.
        long timestamp = (jsonObject.get("timestamp") != null)
                ? jsonObject.get("timestamp").getAsLong() : -1;

        // A separate Gson rather than the context, set to skip final, transient and static fields
        // of ContactInfo.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        // Requires "data" to be present and a JSON object; otherwise this line throws.
        ContactInfo info = gson.fromJson(jsonObject.get("data").getAsJsonObject(), ContactInfo.class);

        return new ContactInfoHolder(timestamp, info);
    }
}
