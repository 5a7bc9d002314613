package app.requirements2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The requirements the client picked, per crew type, and the requirements of the order being
 * built (the cache). A flag of TRUE on the getters narrows to accelerations.
 */
public class CrewRequirementsStore {

    private final Map<CrewType, List<Requirement>> byCrewType = new HashMap<>();
    private final List<Requirement> cached = new ArrayList<>();

    private static List<Requirement> select(List<Requirement> requirements, Boolean accelerations) {
        List<Requirement> result = new ArrayList<>();
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (requirement != null && (!Boolean.TRUE.equals(accelerations) || requirement.isAcceleration())) {
                    result.add(requirement);
                }
            }
        }
        return result;
    }

    private static void put(List<Requirement> requirements, Requirement requirement) {
        for (int i = 0; i < requirements.size(); i++) {
            if (requirements.get(i).getRequirementId() == requirement.getRequirementId()) {
                requirements.set(i, requirement);
                return;
            }
        }
        requirements.add(requirement);
    }

    public synchronized void save(CrewType crewType, List<Requirement> requirements) {
        byCrewType.put(crewType, select(requirements, false));
    }

    public synchronized void cache(List<Requirement> requirements) {
        cached.clear();
        cached.addAll(select(requirements, false));
    }

    public synchronized void add(CrewType crewType, Requirement requirement) {
        List<Requirement> crewRequirements = byCrewType.get(crewType);
        if (crewRequirements == null) {
            crewRequirements = new ArrayList<>();
            byCrewType.put(crewType, crewRequirements);
        }
        put(crewRequirements, requirement);
    }

    public synchronized void addAll(CrewType crewType, List<Requirement> requirements) {
        for (Requirement requirement : select(requirements, false)) {
            add(crewType, requirement);
        }
    }

    /** Empties the order cache. */
    public synchronized void clear() {
        cached.clear();
    }

    /** Forgets the choices of one crew type, or of all of them when crewType is null. */
    public synchronized void clearCrew(CrewType crewType) {
        if (crewType == null) {
            byCrewType.clear();
        } else {
            byCrewType.remove(crewType);
        }
    }

    public synchronized void removeCrewType(CrewType crewType) {
        byCrewType.remove(crewType);
    }

    /** The target crew type takes the given list as its choices (source is where it came from). */
    public synchronized void copy(CrewType target, CrewType source, List<Requirement> requirements) {
        if (target != null && source != null) {
            byCrewType.put(target, select(requirements, false));
        }
    }

    public synchronized List<Requirement> getCached(Boolean accelerations) {
        return select(cached, accelerations);
    }

    public synchronized List<Requirement> getAll(CrewType crewType, Boolean accelerations) {
        return select(byCrewType.get(crewType), accelerations);
    }
}
