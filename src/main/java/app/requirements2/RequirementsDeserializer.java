/*
 * Turns a requirements response into a RequirementsSnapshot: deserialize reads the timestamp and
 * the data.crew_props array, and parseRequirements maps each element to a Requirement and copies
 * value.default_value into both its current and default value. The default may arrive as an object
 * keyed bool_value, num_value or str_value, or as a bare primitive, which is first wrapped into
 * such an object chosen by value type. An element that fails with a parse or null-pointer error is
 * logged and left out, so one bad entry does not cost the rest of the list.
 */
package app.requirements2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import app.rx.schedulers.DebugLogger;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;

public class RequirementsDeserializer implements JsonDeserializer<RequirementsSnapshot> {

    /**
     * Never returns null; a null or empty array gives an empty list.
     */
    private List<Requirement> parseRequirements(JsonArray requirementsArray) {
        ArrayList<Requirement> parsed = new ArrayList<>();
        try {
            if (requirementsArray != null && requirementsArray.size() > 0) {
                // A default Gson skips only static and transient fields; this one also skips final
                // fields of Requirement when reading.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();


                final Type type = new TypeToken<Requirement>() {
                }.getType();

                for (JsonElement jsonElement : requirementsArray) {
                    if (jsonElement == null) continue;

                    try {
                    // gson.fromJson returns null for a JSON null, and getValue() may be null;
                    // either throws NullPointerException, which is logged and skips only this
                    // element.
                    Requirement requirement = gson.fromJson(jsonElement, type);
                    Requirement.ValueType valueType = requirement.getValue().getValueType();

                    JsonObject jsonObject = null;
                    // getAsJsonObject(name) casts the member, so an object default is used as it
                    // is, a missing one gives null and the element is dropped further down, and a
                    // primitive one throws ClassCastException, handled just below.
                    try {
                        jsonObject = jsonElement
                                .getAsJsonObject()
                                .getAsJsonObject("value")
                                .getAsJsonObject("default_value");
                    } catch (ClassCastException ex) {
                        // default_value came as a primitive; wrap it into an object keyed by value kind
                        switch (valueType) {
                            // Each wrap stores the primitive under the key the second switch reads
                            // for that type, so a boolean default true becomes an object whose
                            // bool_value is true.
                            case BOOL: {
                                jsonObject = new JsonObject();
                                jsonObject.addProperty(
                                        "bool_value",
                                        jsonElement
                                                .getAsJsonObject()
                                                .getAsJsonObject("value")
                                                .getAsJsonPrimitive("default_value")
                                                .getAsBoolean()
                                );
                                break;
                            }
                            // Dates travel through a double here and are read back with getAsLong,
                            // which is exact for whole numbers up to 2^53.
                            case NUM:
                            case NUM_LIST:
                            case DATE:
                            case DATE_TIME: {
                                jsonObject = new JsonObject();
                                jsonObject.addProperty(
                                        "num_value",
                                        jsonElement
                                                .getAsJsonObject()
                                                .getAsJsonObject("value")
                                                .getAsJsonPrimitive("default_value")
                                                .getAsDouble()
                                );
                                break;
                            }
                            // An enum default arrives as a name and is turned into the list
                            // position of the entry with that name; with no match the object stays
                            // empty and the requirement is later skipped.
                            case ENUM: {
                                String defaultVal = jsonElement
                                        .getAsJsonObject()
                                        .getAsJsonObject("value")
                                        .getAsJsonPrimitive("default_value")
                                        .getAsString();
                                jsonObject = new JsonObject();
                                List<Requirement.EnumValue> enumValues = requirement.getValue().getTypeEnumValues();
                                if (enumValues != null && !enumValues.isEmpty()) {
                                    for (Requirement.EnumValue enumValue : enumValues) {
                                        if (enumValue.getName().equals(defaultVal)) {
                                            // The position is stored, not the entry's own value,
                                            // and the second switch treats it as an index.
                                            jsonObject.addProperty(
                                                    "num_value",
                                                    enumValues.indexOf(enumValue)
                                            );
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case STR: {
                                jsonObject = new JsonObject();
                                jsonObject.addProperty(
                                        "str_value",
                                        jsonElement
                                                .getAsJsonObject()
                                                .getAsJsonObject("value")
                                                .getAsJsonPrimitive("default_value")
                                                .getAsString()
                                );
                                break;
                            }
                        }
                    }

                    // An element with no value type, with no default_value at all, or with a
                    // primitive default of a type the wrap does not handle is dropped instead of
                    // being added without a value.
                    if (valueType == null) continue;
                    if (jsonObject == null || !jsonObject.isJsonObject()) continue;

                    // A case that finds no usable key breaks rather than continues, so the
                    // requirement is still added with the values Gson read for it; only types
                    // outside these cases reach default and are dropped.
                    switch (valueType) {
                        // A missing bool_value leaves the values unset.
                        case BOOL: {
                            JsonElement boolValue = jsonObject.get("bool_value");
                            if (boolValue == null) break;

                            requirement.getValue().setCurrentValue(boolValue.getAsBoolean());
                            requirement.getValue().setDefaultValue(boolValue.getAsBoolean());
                            break;
                        }
                        case NUM: {
                            JsonElement numValue = jsonObject.get("num_value");
                            if (numValue == null) break;

                            // The declared kind decides the stored type; on the long path
                            // getAsLong drops any fraction, so 2.7 becomes 2.
                            if (requirement.getValue().isDecimalValue()) {
                                requirement.getValue().setCurrentValue(numValue.getAsDouble());
                                requirement.getValue().setDefaultValue(numValue.getAsDouble());
                            } else {
                                requirement.getValue().setCurrentValue(numValue.getAsLong());
                                requirement.getValue().setDefaultValue(numValue.getAsLong());
                            }
                            break;
                        }
                        case NUM_LIST: {
                            List<Double> numList = requirement.getValue().getTypeNumListValues();
                            JsonElement numListValue = jsonObject.get("num_value");
                            if (numListValue == null) break;

                            double val = numListValue.getAsDouble();
                            if (numList != null && !numList.isEmpty()) {
                                // The default is applied only when it is one of the allowed
                                // entries, compared as Double; with allowed values 1.0 and 2.0 a
                                // default of 3 is ignored.
                                if (numList.contains(val)) {
                                    requirement.getValue().setCurrentValue(val);
                                    requirement.getValue().setDefaultValue(val);
                                }
                            }
                            break;
                        }
                        case STR: {
                            JsonElement strValue = jsonObject.get("str_value");
                            if (strValue == null) break;

                            requirement.getValue().setCurrentValue(strValue.getAsString());
                            requirement.getValue().setDefaultValue(strValue.getAsString());
                            break;
                        }
                        case ENUM: {
                            List<String> enumList = requirement.getValue().getTypeStrListValues();
                            JsonElement enumElement = jsonObject.get("num_value");
                            if (enumElement == null) break;

                            // getAsInt drops any fraction, and an index past the end of the list
                            // is ignored. A wrapped default was found by position in
                            // getTypeEnumValues, so this lookup expects getTypeStrListValues in
                            // the same order.
                            int val = enumElement.getAsInt();
                            if (enumList != null && !enumList.isEmpty()) {
                                if (enumList.size() > val) {
                                    requirement.getValue().setCurrentValue(enumList.get(val));
                                    requirement.getValue().setDefaultValue(enumList.get(val));
                                }
                            }
                            break;
                        }
                        case DATE:
                        case DATE_TIME: {
                            JsonElement dateElement = jsonObject.get("num_value");
                            if (dateElement != null) {
                                requirement.getValue().setCurrentValue(dateElement.getAsLong());
                                requirement.getValue().setDefaultValue(dateElement.getAsLong());
                            }
                            // The seconds flag sits beside default_value in the value object, not
                            // inside it, and stays as Gson read it when absent.
                            JsonPrimitive useSecondsJson = jsonElement
                                    .getAsJsonObject()
                                    .getAsJsonObject("value")
                                    .getAsJsonPrimitive("type_date_time_use_seconds");
                            if (useSecondsJson != null) {
                                requirement.getValue().setUseSecondsForDateTime(useSecondsJson.getAsBoolean());
                            }
                            break;
                        }
                        default:
                            continue;
                    }
                    parsed.add(requirement);
                    } catch (JsonParseException | NullPointerException ex) {
                        // Logging here instead of rethrowing keeps the loop going, so later
                        // elements still parse after one fails.
                        DebugLogger.getInstance().logException(ex);
                    }
                }
            }
        } catch (JsonParseException | NullPointerException ex) {
            // Reached only for failures outside the per-element try; whatever was parsed so far is
            // still returned.
            DebugLogger.getInstance().logException(ex);
        }
        return parsed;
    }

    @Override
    public RequirementsSnapshot deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonTimestamp = json.getAsJsonObject();
        // A missing timestamp is stored as -1.
        long timestamp = jsonTimestamp.get("timestamp") != null ? jsonTimestamp.get("timestamp").getAsLong() : -1;

        // Without data or crew_props this throws a NullPointerException instead of yielding an
        // empty snapshot; an empty crew_props array gives a snapshot with no requirements.
        JsonArray requirementsArray =
                json
                        .getAsJsonObject()
                        .get("data")
                        .getAsJsonObject()
                        .get("crew_props")
                        .getAsJsonArray();

        // The snapshot carries only these two parts, and a list that parsed to nothing is still
        // set, as an empty list.
        RequirementsSnapshot snapshot = new RequirementsSnapshot();


        snapshot.setTimestamp(timestamp);
        snapshot.setRequirements(parseRequirements(requirementsArray));

        return snapshot;
    }

}
