/*
 * Describes a kind of work as Gson maps it: its id, name, whether its duration may change, its
 * default duration and its list of requirements. A duration field with no JSON key is filled only
 * by setDuration. Each field has a plain setter, and identity rests on the id alone.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class WorkType {

    @SerializedName(value = "id")
    private int typeId;

    @SerializedName(value = "name")
    private String typeName;

    @SerializedName(value = "can_change_duration")
    private boolean canChangeDuration;

    @SerializedName("default_duration")
    private int defaultDuration;

    @SerializedName("requirements")
    private List<Requirement> requirements;

    /**
     * Starts at 0 until it is set. It is separate from defaultDuration, and nothing here copies
     * one into the other.
     */
    private int duration;

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public int getDuration() {
        return duration;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public List<Requirement> getRequirements () {
        return requirements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkType workType = (WorkType) o;

        // Only the id counts. Two instances with id 3 but different names or durations are equal,
        // and a hash set keeps whichever of them was added first.
        return typeId == workType.typeId;
    }

    @Override
    public int hashCode() {
        return typeId;
    }

    public boolean isCanChangeDuration() {
        return canChangeDuration;
    }

    public void setCanChangeDuration(boolean canChangeDuration) {
        this.canChangeDuration = canChangeDuration;
    }

    public void setDefaultDuration(int defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    @Override
    public String toString() {
        // The requirements are left out of this text.
        return "WorkType{" +
                "id=" + typeId +
                ", defaultDuration=" + defaultDuration +
                ", canChangeDuration=" + canChangeDuration +
                ", duration=" + duration +
                ", name='" + typeName  + '\'' +
                '}';
    }
}
