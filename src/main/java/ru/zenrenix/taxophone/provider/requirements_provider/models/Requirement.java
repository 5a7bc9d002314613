/*
 * Models one crew requirement as Gson reads it from the server and as the client then edits it.
 * The outer class holds flags for where the requirement may be used (orders, feedback, bundles)
 * and which rating it applies to. The nested Value holds the type, the numeric limits, the list
 * choices and both the default and the current value. The copy constructors build new lists and
 * Value objects, so editing a copy leaves a cached source as it was. Equality compares the id plus
 * the Value's type and current value, so two copies with different picks are unequal.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.zenrenix.taxophone.R;

/**
 * A crew requirement (crew_props item): an order option such as a child seat or an acceleration,
 * with its value description and the current value the client picked.
 */
@Keep
public class Requirement {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("index")
    private int index;
    @SerializedName("cost")
    private double cost;
    @SerializedName("is_acceleration")
    private boolean acceleration;
    @SerializedName("is_tips")
    private boolean tips;
    /**
     * Gson calls the public no-arg constructor, so field initialisers survive missing keys: a
     * reply without this key leaves the requirement usable in orders.
     */
    @SerializedName("can_use_in_orders")
    private boolean canUseInOrders = true;
    @SerializedName("can_use_for_feedback")
    private boolean canUseForFeedback;
    @SerializedName("can_use_for_order_bundles")
    private boolean canUseForOrderBundles;
    @SerializedName("use_attr_for_rating")
    private Rating useAttrForRating;
    @SerializedName("crew_groups")
    private List<Integer> crewGroups;
    @SerializedName("crew_groups_for_feedback")
    private List<Integer> crewGroupsForFeedback;
    @SerializedName("value")
    private Value value;

    /**
     * Client-side feedback selection state; the copy constructor keeps it, but equals and hashCode
     * ignore it.
     */
    private boolean selectedFeedback;

    public Requirement() {
    }

    /** Deep copy: the copy's value can be changed without touching the source. */
    public Requirement(Requirement source) {
        id = source.id;
        name = source.name;
        index = source.index;
        cost = source.cost;
        acceleration = source.acceleration;
        tips = source.tips;
        canUseInOrders = source.canUseInOrders;
        canUseForFeedback = source.canUseForFeedback;
        canUseForOrderBundles = source.canUseForOrderBundles;
        // Enum constants are shared, so no copy is needed.
        useAttrForRating = source.useAttrForRating;
        // Each copy gets a new list, so adding or removing groups in one leaves the other
        // unchanged; the Integer elements are immutable.
        crewGroups = source.crewGroups != null ? new ArrayList<>(source.crewGroups) : null;
        crewGroupsForFeedback = source.crewGroupsForFeedback != null ? new ArrayList<>(source.crewGroupsForFeedback) : null;
        // Value is deep-copied, so setCurrentValue on the copy leaves the source's value as it
        // was.
        value = source.value != null ? new Value(source.value) : null;
        selectedFeedback = source.selectedFeedback;
    }

    /** Icon of a feedback choice: the good or bad variant by the rating the requirement is for. */
    public static int getImageForFeedback(Requirement requirement) {
        // A null requirement, or any rating other than BAD (including null and ANY), gets the
        // good-driver icon.
        return requirement != null && requirement.useAttrForRating == Rating.BAD
                ? R.drawable.ic_bad_driver : R.drawable.ic_good_driver;
    }

    /**
     * Returns the same id as getId.
     */
    public int getRequirementId() {
        return id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public double getCost() {
        return cost;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public boolean isTips() {
        return tips;
    }

    public boolean isCanUseInOrders() {
        return canUseInOrders;
    }

    public boolean isCanUseForFeedback() {
        return canUseForFeedback;
    }

    public boolean isCanUseForOrderBundles() {
        return canUseForOrderBundles;
    }

    /** A feedback requirement with no rating kind is offered for every rating. */
    public boolean isUseAttrForRating(Rating rating) {
        // canUseForFeedback must hold first; an ANY rating also matches, otherwise the kinds must
        // be equal. Example: useAttrForRating GOOD with rating BAD gives false.
        return canUseForFeedback && (useAttrForRating == null || useAttrForRating == Rating.ANY || useAttrForRating == rating);
    }

    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    public List<Integer> getCrewGroupsForFeedback() {
        // An absent list yields a new empty list, so callers can iterate without a null check, but
        // additions to that list are not kept.
        return crewGroupsForFeedback != null ? crewGroupsForFeedback : new ArrayList<>();
    }

    public Value getValue() {
        return value;
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance is never equal.
        if (o == null || getClass() != o.getClass()) return false;
        Requirement that = (Requirement) o;
        // Two copies of one requirement with different current values are unequal.
        return id == that.id && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Id alone: equal requirements share an id, so they hash alike, while copies with
        // different picks land on the same hash.
        return id;
    }

    /** Kind of rating (trip score) a feedback requirement is offered for. */
    public enum Rating {
        @SerializedName("any") ANY,
        @SerializedName("bad") BAD,
        @SerializedName("good") GOOD;

        /** Scores 1..3 are bad, 4 and 5 good, anything else counts for any. */
        public static Rating fromInteger(int score) {
            // Example: 3 gives BAD and 4 gives GOOD, as does any score above 5; 0 or a negative
            // score gives ANY.
            if (score >= 1 && score <= 3) return BAD;
            if (score >= 4) return GOOD;
            return ANY;
        }
    }

    public enum ValueType {
        @SerializedName("bool") BOOL,
        @SerializedName("num") NUM,
        @SerializedName("num_list") NUM_LIST,
        @SerializedName("str") STR,
        @SerializedName("enum") ENUM,
        @SerializedName("date") DATE,
        @SerializedName("date_time") DATE_TIME
    }

    /** One named entry of an enum requirement; value is its numeric code. */
    @Keep
    public static class EnumValue {
        @SerializedName("name")
        private String name;
        @SerializedName("value")
        public int value;

        public EnumValue() {
        }

        public EnumValue(EnumValue source) {
            name = source.name;
            value = source.value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Value description of a requirement (type and limits) with its default and current value;
     * the current value is a Boolean, Long or Double, or a String by type.
     */
    @Keep
    public static class Value {
        /**
         * Gson maps the lowercase names declared on ValueType; an unknown type string leaves this
         * null.
         */
        @SerializedName("type")
        private ValueType valueType;
        /**
         * With no limits in the JSON, the range spans all finite doubles and the step is 1.
         */
        @SerializedName("type_num_min_value")
        private double typeNumMinValue = -Double.MAX_VALUE;
        @SerializedName("type_num_max_value")
        private double typeNumMaxValue = Double.MAX_VALUE;
        @SerializedName("type_num_increment")
        private double typeNumIncrement = 1;
        /**
         * Zero, the default, means whole numbers; isDecimalValue tests for a value above zero.
         */
        @SerializedName("type_num_frac_len")
        private int typeNumFracLen;
        @SerializedName("type_num_negative_allowed")
        private boolean negativeAllowed;
        @SerializedName("type_num_list_values")
        private List<Double> typeNumListValues;
        @SerializedName("type_str_list_values")
        private List<String> typeStrListValues;
        @SerializedName("type_enum_values")
        private List<EnumValue> typeEnumValues;
        @SerializedName("type_date_time_use_seconds")
        private boolean useSecondsForDateTime;
        /**
         * Stays true unless the server sends false.
         */
        @SerializedName("need_to_show_attr")
        private boolean needToShowAttr = true;

        // RequirementsDeserializer normalises default_value; it is written back as a primitive.
        @SerializedName("default_value")
        private Object defaultValue;
        /**
         * Transient, so it is never read from or written to JSON; it starts null, which
         * isValueChanged treats as unchanged.
         */
        private transient Object currentValue;

        public Value() {
        }

        public Value(Value source) {
            valueType = source.valueType;
            typeNumMinValue = source.typeNumMinValue;
            typeNumMaxValue = source.typeNumMaxValue;
            typeNumIncrement = source.typeNumIncrement;
            typeNumFracLen = source.typeNumFracLen;
            negativeAllowed = source.negativeAllowed;
            // Lists are copied; their Double and String elements are immutable, so the copies stay
            // independent.
            typeNumListValues = source.typeNumListValues != null ? new ArrayList<>(source.typeNumListValues) : null;
            typeStrListValues = source.typeStrListValues != null ? new ArrayList<>(source.typeStrListValues) : null;
            if (source.typeEnumValues != null) {
                typeEnumValues = new ArrayList<>();
                for (EnumValue e : source.typeEnumValues) {
                    // Each entry is copied too, because EnumValue.value is a public mutable field;
                    // null entries stay null.
                    typeEnumValues.add(e != null ? new EnumValue(e) : null);
                }
            }
            useSecondsForDateTime = source.useSecondsForDateTime;
            needToShowAttr = source.needToShowAttr;
            // The default and current value objects are shared, not copied.
            defaultValue = source.defaultValue;
            currentValue = source.currentValue;
        }

        public ValueType getValueType() {
            return valueType;
        }

        /** A fractional number type: one that allows digits after the point. */
        public boolean isDecimalValue() {
            return typeNumFracLen > 0;
        }

        public boolean isLogicalValue() {
            return valueType == ValueType.BOOL;
        }

        public double getTypeNumMinValue() {
            return typeNumMinValue;
        }

        public double getTypeNumMaxValue() {
            return typeNumMaxValue;
        }

        public double getTypeNumIncrement() {
            return typeNumIncrement;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        public boolean negativeValuesAllowed() {
            // A negative minimum allows negatives even when the flag is false. With the default
            // minimum of -Double.MAX_VALUE, this returns true whenever no minimum is sent.
            return negativeAllowed || typeNumMinValue < 0;
        }

        public boolean isNeedToShowAttr() {
            return needToShowAttr;
        }

        public List<Double> getTypeNumListValues() {
            return typeNumListValues;
        }

        public List<String> getTypeStrListValues() {
            return typeStrListValues;
        }

        public List<EnumValue> getTypeEnumValues() {
            return typeEnumValues;
        }

        public boolean isUseSecondsForDateTime() {
            return useSecondsForDateTime;
        }

        public void setUseSecondsForDateTime(boolean useSecondsForDateTime) {
            this.useSecondsForDateTime = useSecondsForDateTime;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Object getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(Object currentValue) {
            this.currentValue = currentValue;
        }

        /** Changed when a current value is set and differs from the default. */
        public boolean isValueChanged() {
            // Relies on the current value's equals, so a Long 5 and a Double 5.0 count as
            // different. Example: default true with current false gives true; a null current value
            // gives false.
            return currentValue != null && !currentValue.equals(defaultValue);
        }

        public boolean getBooleanValue() {
            // Any non-Boolean current value, including null, reads as false.
            return currentValue instanceof Boolean && (Boolean) currentValue;
        }

        public long getNumberValue() {
            // Truncates a fractional number toward zero (2.7 gives 2); a non-number gives 0.
            return currentValue instanceof Number ? ((Number) currentValue).longValue() : 0L;
        }

        public double getDecimalValue() {
            // Keeps the fraction; a Long current value is widened, and a non-number gives 0.
            return currentValue instanceof Number ? ((Number) currentValue).doubleValue() : 0d;
        }

        public String getStringValue() {
            // Uses toString, so a Double 5.0 becomes "5.0".
            return currentValue != null ? currentValue.toString() : null;
        }

        public boolean getBooleanDefaultValue() {
            return defaultValue instanceof Boolean && (Boolean) defaultValue;
        }

        public long getNumberDefaultValue() {
            // Applies the same conversions as the current-value getters to the default: a
            // non-number default gives 0.
            return defaultValue instanceof Number ? ((Number) defaultValue).longValue() : 0L;
        }

        public double getDecimalDefaultValue() {
            return defaultValue instanceof Number ? ((Number) defaultValue).doubleValue() : 0d;
        }

        public String getStringDefaultValue() {
            return defaultValue != null ? defaultValue.toString() : null;
        }

        /** Numeric code of the default enum entry, found by its name. */
        public Number getDefaultValueByName() {
            return codeOf(defaultValue);
        }

        /** Date values are kept as a time stamp number. */
        public Number getTimeStampValue() {
            // Returns null rather than 0 when no number is set; any fraction is dropped.
            return currentValue instanceof Number ? ((Number) currentValue).longValue() : null;
        }

        /** Numeric code of the current enum entry, found by its name (or its place in the string list). */
        public Number getValueByName() {
            return codeOf(currentValue);
        }

        /**
         * Tries three lookups in order: a number is returned as is, a name matching an enum entry
         * returns that entry's code, and a string found in the string list returns its index.
         * Example: list ["a","b"] with value "b" gives 1. When nothing matches, the result is
         * null.
         */
        private Number codeOf(Object value) {
            if (value instanceof Number) return (Number) value;
            if (typeEnumValues != null) {
                for (EnumValue e : typeEnumValues) {
                    // The entry's name is what gets compared, so a null value never matches an
                    // entry.
                    if (e != null && e.getName() != null && e.getName().equals(value)) {
                        return e.value;
                    }
                }
            }
            if (typeStrListValues != null) {
                int index = typeStrListValues.indexOf(value);
                if (index >= 0) return index;
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Value that = (Value) o;
            // Limits, lists and the default are left out, so two values differ only by type or
            // current pick.
            return valueType == that.valueType && Objects.equals(currentValue, that.currentValue);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares.
            return Objects.hash(valueType, currentValue);
        }
    }
}
