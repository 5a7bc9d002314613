package ru.zenrenix.taxophone.provider.requirements_provider.models;

import java.util.List;

import validation.ValidationStatus;

/**
 * The crew requirements of one company as loaded at a server timestamp, with the validation state
 * of the copy (cache or network).
 */
public class RequirementsSnapshot extends ValidationStatus {
    private long timestamp = -1;
    private long companyId;
    private List<Requirement> requirements;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }
}
