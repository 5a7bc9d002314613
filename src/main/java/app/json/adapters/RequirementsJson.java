/*
 * Serialises a list of requirements into a JsonArray with one object per requirement. Each object
 * holds "id" plus one value property chosen by the value type: bool_value, str_value or num_value.
 * A null or empty list gives null rather than an empty array. A non-null requirement whose value
 * or value type is null makes the whole result null.
 */
package app.json.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import app.util.MathUtils;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class RequirementsJson {

    /**
     * Null requirements are skipped. A type that no case handles is dropped through the default
     * branch, while a missing value aborts the whole array and discards any objects already built.
     */
    public static JsonArray toJsonArray(List<Requirement> requirements) {
        if (requirements != null && !requirements.isEmpty()) {
            JsonArray result = new JsonArray();
            for (Requirement requirement : requirements) {
                if (requirement != null) {
                    JsonObject requirementObject = new JsonObject();
                    requirementObject.addProperty("id", requirement.getRequirementId());
                    Requirement.Value value = requirement.getValue();
                    if (value != null && value.getValueType() != null) {
                        switch (value.getValueType()) {
                            case BOOL:
                                requirementObject.addProperty("bool_value", value.getBooleanValue());
                                break;
                            case NUM:
                                // The cast to Number selects the number overload of addProperty,
                                // so both branches go through one call.
                                requirementObject.addProperty("num_value",
                                        value.isDecimalValue()
                                                ? (Number) value.getDecimalValue()
                                                : (Number) value.getNumberValue()
                                );
                                break;
                            case NUM_LIST:
                                // NUM_LIST first writes the decimal value, written as an int when
                                // MathUtils.countDecimalPlaces of its float form is zero. For
                                // example, 2.5 stays 2.5, and a value reported with no places is
                                // written through the (int) cast.
                                boolean isDecimal = MathUtils.countDecimalPlaces((float) value.getDecimalValue()) != 0;
                                Number numberValue = isDecimal
                                        ? (Number) value.getDecimalValue()
                                        : (Number) (int) value.getDecimalValue();
                                requirementObject.addProperty("num_value", numberValue);

                                // addProperty on an existing key replaces it, so the last
                                // num_value written wins. A non-Number current value leaves 0.
                                // With no current value and an empty list, the break keeps the
                                // decimal-derived value. Otherwise the current value or the first
                                // list element overwrites it.
                                Number numListValue = 0;
                                if (value.getCurrentValue() != null) {
                                    if (!(value.getCurrentValue() instanceof Number)) {
                                        requirementObject.addProperty("num_value", numListValue);
                                        break;
                                    }
                                    numListValue = (Number) value.getCurrentValue();
                                } else {
                                    List<Double> listValues = value.getTypeNumListValues();
                                    if (listValues == null || listValues.isEmpty()) {
                                        break;
                                    }
                                    numListValue = listValues.get(0);
                                }
                                requirementObject.addProperty("num_value", numListValue);
                                break;
                            case STR:
                                requirementObject.addProperty("str_value", value.getStringValue());
                                break;
                            case ENUM:
                                Number enumValue = value.getValueByName();
                                requirementObject.addProperty("num_value", enumValue);
                                break;
                            case DATE:
                            case DATE_TIME:
                                Number dateValue = value.getTimeStampValue();
                                requirementObject.addProperty("num_value", dateValue);
                                break;
                            // Here continue skips result.add, so requirements of an unhandled type
                            // are left out of the array without failing it.
                            default:
                                continue;
                        }
                    } else {
                        // Returning here drops every requirement already serialised, so one
                        // incomplete value empties the whole result to null.
                        return null;
                    }
                    result.add(requirementObject);
                }
            }
            return result;
        }
        return null;
    }
}
