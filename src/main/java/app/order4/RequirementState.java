/*
 * Records the value chosen for one requirement as a Serializable, Gson-mapped object holding an id
 * plus a boolean, number or string value. The Requirement constructor reads the requirement's
 * value type and fills the one matching field, and the copy constructor duplicates another state
 * field by field. Identity rests on the id alone: equals and matches compare only requirementId,
 * and findRequirement applies matches to locate the Requirement that a state belongs to.
 */
package app.order4;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class RequirementState implements Serializable {

    @SerializedName("id")
    private long requirementId;

    @SerializedName("bool_value")
    private Boolean boolValue;

    @SerializedName("num_value")
    private Double numValue;

    @SerializedName("str_value")
    private String strValue;

    public RequirementState() {
    }

    public RequirementState(RequirementState other) {
        // A null source leaves the id at 0 and all three values null.
        if (other != null) {
            this.requirementId = other.requirementId;
            this.boolValue = other.boolValue;
            this.numValue = other.numValue;
            this.strValue = other.strValue;
        }
    }

    public RequirementState(Requirement requirement) {
        if (requirement != null) {
            this.requirementId = requirement.getRequirementId();
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                // Value types with no case here, such as DATE or DATE_TIME, leave all three values
                // null and keep only the id.
                switch (value.getValueType()) {
                    case ENUM:
                        List<Requirement.EnumValue> enumValues = value.getTypeEnumValues();
                        // Stores the value field of the enum entry whose name equals the current
                        // string value; with no name match numValue stays null.
                        if (!enumValues.isEmpty()) {
                            for (Requirement.EnumValue enumValue : enumValues) {
                                if (enumValue.getName().equals(requirement.getValue().getStringValue())) {
                                    numValue = (double) enumValue.value;
                                    break;
                                }
                            }
                        }
                        break;
                    case BOOL:
                        boolValue = value.getBooleanValue();
                        break;
                    case NUM:
                    case NUM_LIST:
                        // An unchanged value is stored as 0; a changed one prefers the decimal
                        // value, then the whole number, then 0, so decimal 0 with number 3 gives
                        // 3.0 and decimal 2.5 gives 2.5.
                        if (value.isValueChanged()) {
                            if (value.getDecimalValue() != 0) {
                                numValue = value.getDecimalValue();
                            } else if (value.getNumberValue() != 0) {
                                numValue = (double) value.getNumberValue();
                            } else {
                                numValue = (double) 0;
                            }
                        } else {
                            numValue = (double) 0;
                        }
                        break;
                    case STR:
                        strValue = value.getStringValue();
                        break;
                }
            }
        }
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public long getRequirementId() {
        return requirementId;
    }

    public Double getNumValue() {
        return numValue;
    }

    public String getStrValue() {
        return strValue;
    }

    public Requirement findRequirement(List<Requirement> requirementList) {
        if (requirementList != null && !requirementList.isEmpty()) {
            for (Requirement requirement : requirementList) {
                // Returns the first non-null entry with this id, or null for a null or empty list
                // or when none matches.
                if (requirement != null && matches(requirement)) {
                    return requirement;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RequirementState that = (RequirementState) o;
        // Values play no part, so two states for the same requirement holding different values are
        // equal.
        return getRequirementId() == that.getRequirementId();
    }

    public boolean matches(Requirement requirement) {
        if (requirement == null) {
            return false;
        }
        return requirement.getRequirementId() == requirementId;
    }


    public void setBoolValue(Boolean boolValue) {
        this.boolValue = boolValue;
    }

    public void setNumValue(Double numValue) {
        this.numValue = numValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String toString() {
        return "RequirementState{" +
                "id=" + requirementId +
                ", booleanValue=" + boolValue +
                ", numberValue=" + numValue +
                ", stringValue='" + strValue + '\'' +
                '}';
    }

}
