/*
 * Turns a JSON object into a WorkType for Gson, then fills its requirement list from the nested
 * requirements array. Each array element is matched by id against the requirements
 * RequirementsManager already holds. A copy of the match gets its current and default value
 * overwritten from the JSON key that suits its value type. Errors are logged through DebugLogger
 * rather than thrown. A work type with a missing field yields null, and a bad requirement element
 * is dropped.
 */
package app.json.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.requirements.RequirementsManager;
import app.rx.schedulers.DebugLogger;
import app.time.TimeManager;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

/**
 * Адаптер парсинга специальных работ
 */

public class JaldaToDeserializer implements JsonDeserializer<WorkType> {

    /**
     * Reads the four scalar fields first and the requirements last, so a missing scalar aborts
     * before any requirement lookup is done.
     */
    @Override
    public WorkType deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final WorkType workType = new WorkType();
        final JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject == null) {
            return workType;
        }

        try {
            // A missing key makes get return null, so the chained getAs call throws
            // NullPointerException; the catch below turns that into a null result instead of a
            // partly filled WorkType.
            workType.setTypeId(jsonObject.get("id").getAsInt());
            workType.setDefaultDuration(jsonObject.get("default_duration").getAsInt());
            workType.setTypeName(jsonObject.get("name").getAsString());
            workType.setCanChangeDuration(jsonObject.get("can_change_duration").getAsBoolean());
            // An absent requirements key reaches parseRequirements as null and gives an empty
            // list, not a failure.
            workType.setRequirements(parseRequirements(jsonObject.get("requirements")));
        } catch (JsonParseException | NullPointerException e) {
            DebugLogger.getInstance().logException(e);
            // Callers receive null here, not the empty WorkType returned when the element has no
            // object.
            return null;
        }

        return workType;
    }

    /**
     * Public and static so other parsers can reuse it; it always returns a list, empty when the
     * element is null, is not an array or has no usable entries.
     */
    public static List<Requirement> parseRequirements(JsonElement requirements) {
        final List<Requirement> requirementList = new ArrayList<>();
        if (requirements == null) {
            return requirementList;
        }

        try {
            final JsonArray requirementArray = requirements.getAsJsonArray();
            if (requirementArray != null && requirementArray.size() > 0) {
                for (final JsonElement jreq : requirementArray) {
                    // Elements with unknown ids or malformed values come back null and are
                    // skipped, so the result can be shorter than the JSON array.
                    final Requirement req = parseRequirement(jreq);
                    if (req != null) {
                        requirementList.add(req);
                    }
                }
            }
        } catch (JsonParseException | NullPointerException | IllegalStateException e) {
            DebugLogger.getInstance().logException(e);
        }

        return requirementList;
    }

    /**
     * Returns a copy of the requirement from RequirementsManager with its value overwritten from
     * JSON, or null when the id is unknown or the element is malformed. The manager's own
     * requirement is left as it was.
     */
    private static Requirement parseRequirement(JsonElement jsonRequirement) {
        if (jsonRequirement == null) {
            return null;
        }

        try {
            final JsonObject requirementObject = jsonRequirement.getAsJsonObject();
            if (requirementObject == null) {
                return null;
            }
            // The id selects the template requirement from RequirementsManager; an id it does not
            // know drops the element.
            final int typeId = requirementObject.get("id").getAsInt();
            final Requirement known = RequirementsManager.getInstance().getRequirementAt(typeId);
            if (known == null) {
                return null;
            }
            final Requirement requirement = new Requirement(known);

            // The value type picks the JSON key: bool_value for BOOL, str_value for STR and
            // num_value for every other handled type.
            final Requirement.ValueType valueType = requirement.getValue().getValueType();
            switch (valueType) {
                case BOOL: {
                    final JsonElement jValue = requirementObject.get("bool_value");
                    if (jValue == null) {
                        // With no value key the copy keeps the template's current and default
                        // values unchanged.
                        return requirement;
                    }
                    requirement.getValue().setCurrentValue(jValue.getAsBoolean());
                    // Current and default are set to the same value so the parsed requirement
                    // starts with no user change.
                    requirement.getValue().setDefaultValue(jValue.getAsBoolean());
                    return requirement;
                }
                case STR: {
                    final JsonElement jValue = requirementObject.get("str_value");
                    if (jValue == null) {
                        return requirement;
                    }
                    requirement.getValue().setCurrentValue(jValue.getAsString());
                    requirement.getValue().setDefaultValue(jValue.getAsString());
                    return requirement;
                }
                case NUM: {
                    JsonElement jValue;
                    // The decimal flag decides between double and long reads of the same num_value
                    // key.
                    if (requirement.getValue().isDecimalValue()) {
                        jValue = requirementObject.get("num_value");
                        if (jValue == null) {
                            return requirement;
                        }
                        requirement.getValue().setCurrentValue(jValue.getAsDouble());
                        requirement.getValue().setDefaultValue(jValue.getAsDouble());
                    } else {
                        jValue = requirementObject.get("num_value");
                        if (jValue == null) {
                            return requirement;
                        }
                        requirement.getValue().setCurrentValue(jValue.getAsLong());
                        requirement.getValue().setDefaultValue(jValue.getAsLong());
                    }
                    return requirement;
                }
                case ENUM: {
                    final List<String> enumList = requirement.getValue().getTypeStrListValues();
                    final JsonElement jNumValue = requirementObject.get("num_value");
                    if (jNumValue == null) {
                        return requirement;
                    }
                    final int numValue = jNumValue.getAsInt();
                    // num_value is an index into the enum's string list; with list [a, b, c], 1
                    // selects b, while -1 or 3 leaves the template value.
                    if (enumList == null || enumList.isEmpty() || numValue < 0 || numValue >= enumList.size()) {
                        return requirement;
                    }
                    requirement.getValue().setCurrentValue(enumList.get(numValue));
                    requirement.getValue().setDefaultValue(enumList.get(numValue));
                    return requirement;
                }
                case NUM_LIST: {
                    final List<Double> valuesList = requirement.getValue().getTypeNumListValues();
                    final JsonElement jValue = requirementObject.get("num_value");
                    if (jValue == null) {
                        return requirement;
                    }
                    final double numValue = jValue.getAsDouble();
                    // A number is accepted only if the list holds an equal Double; with list [1.0,
                    // 2.5], 2.5 is taken and 2.0 is ignored.
                    if (valuesList == null || valuesList.isEmpty() || !valuesList.contains(numValue)) {
                        return requirement;
                    }
                    requirement.getValue().setCurrentValue(numValue);
                    requirement.getValue().setDefaultValue(numValue);
                    return requirement;
                }
                case DATE_TIME:
                case DATE: {
                    final JsonElement jValue = requirementObject.get("num_value");
                    // Zero or negative timestamps count as unset and keep the template value.
                    if (jValue == null || jValue.getAsLong() <= 0) {
                        return requirement;
                    }
                    // num_value holds seconds; it becomes milliseconds, then the TimeManager
                    // offset in seconds is subtracted, so 100000 with an offset of 10800 gives
                    // (100000 − 10800) × 1000 = 89200000.
                    final long dateTime = jValue.getAsLong() * 1000;
                    final Date date = new Date();
                    date.setTime(dateTime);
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.SECOND, -TimeManager.getInstance().getTimezoneOffsetSeconds());
                    requirement.getValue().setCurrentValue(calendar.getTimeInMillis());
                    requirement.getValue().setDefaultValue(calendar.getTimeInMillis());
                    return requirement;
                }
                default:
                    // Value types with no branch return the copy unaltered.
                    return requirement;
            }

        } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
            DebugLogger.getInstance().logException(e);
        }

        // Reached only after a caught exception, so the element is dropped.
        return null;
    }
}
