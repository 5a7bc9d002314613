package crew;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import validation.ValidationStatus;

/**
 * Pairs a client id with the crew types available to that client, carrying a validation status
 * from its base class.
 */
public class ClientCrewTypes extends ValidationStatus {
    private final long clientId;
    private List<CrewType> crewTypes;

    public ClientCrewTypes(Long clientId, List<CrewType> crewTypes) {
        this.clientId = clientId;
        this.crewTypes = crewTypes;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }

    /** The validation state, carried over to filtered copies (so they count as checked too). */
    public ValidationState getTimestamp() {
        return getState();
    }

    public void setTimestamp(ValidationState state) {
        setState(state);
    }

    public long getClientId() {
        return clientId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientCrewTypes that = (ClientCrewTypes) o;

        // Both lists null counts as equal; one null and one not is unequal. Lists are compared as
        // sets, so order and duplicate counts are ignored: [A, A, B] equals [B, A].
        if (crewTypes == null && that.crewTypes == null)
            return clientId == that.clientId;

        if (crewTypes == null || that.crewTypes == null)
            return false;

        return clientId == that.clientId &&
                crewTypes.containsAll(that.crewTypes) && that.crewTypes.containsAll(crewTypes);
    }

    @Override
    public int hashCode() {
        // Only clientId is hashed, since the lists are compared as sets and may differ in order
        // or duplicates while still being equal.
        return (int) (clientId ^ (clientId >>> 32));
    }
}
