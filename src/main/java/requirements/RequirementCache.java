/*
 * Holds, in a lazily created shared instance, a map from crew type to the requirements the user
 * has selected. It also offers stateless filters over caller-supplied lists for feedback, orders
 * and tips. Selection changes and per-crew clearing go through CrewManager's current crew type,
 * while clearAll empties every stored type. Only instance creation is synchronized; the map itself
 * is accessed without locking.
 */
package requirements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/*
 * Application requirement list cache
 */
public class RequirementCache {

    /**
     * volatile makes a fully constructed instance visible to threads that skip the synchronized
     * block in getInstance.
     */
    private static volatile RequirementCache instance = null;

    private Map<CrewType, List<Requirement>> requirementsByCrewType;

    public static RequirementCache getInstance() {

        if (instance == null) {
            synchronized (RequirementCache.class) {
                // Checked again under the lock so that two threads racing past the first check
                // create only one instance.
                if (instance == null) {
                    instance = new RequirementCache();
                }
            }
        }

        return instance;
    }

    public RequirementCache() {
        requirementsByCrewType = new HashMap<>();
    }

    /**
     * Starts a new list for an unseen crew type and stores it back with put. Adding the same
     * requirement twice stores it twice, and remove drops only the first element equal to it.
     */
    private void updateRequirement(Requirement requirement, boolean checked, CrewType crewType) {
        List<Requirement> requirements = requirementsByCrewType.get(crewType);
        if (requirements == null) {
            requirements = new ArrayList<>();
        }

        if (checked) {
            requirements.add(requirement);
        } else {
            requirements.remove(requirement);
        }

        requirementsByCrewType.put(crewType, requirements);
    }

    /**
     * Returns null for null or empty input, but an empty list when every element is filtered out.
     * Kept elements are non-null, usable for feedback, neither tips nor acceleration, and, when a
     * crew type is given, list that type's id in their feedback crew groups. Each kept element is
     * a new Requirement built from the original.
     */
    public List<Requirement> copyForFeedback(List<Requirement> from, CrewType crewType) {
        if (from == null || from.isEmpty()) {
            return null;
        }

        List<Requirement> newList = new ArrayList<>();
        Requirement copy;
        for (Requirement r : from) {
            if (crewType != null) {
                if (r == null ||
                        !r.isCanUseForFeedback() ||
                        r.isTips() ||
                        r.isAcceleration() ||
                        !r.getCrewGroupsForFeedback().contains(crewType.getTypeId())) {

                    continue;
                }

                copy = new Requirement(r);
                newList.add(copy);
            } else {
                if (r == null ||
                        !r.isCanUseForFeedback() ||
                        r.isTips() ||
                        r.isAcceleration()) {

                    continue;
                }

                copy = new Requirement(r);
                newList.add(copy);
            }
        }

        return newList;
    }

    /**
     * Returns the stored list itself, so changes to it show up in the cache, or null for a crew
     * type never stored.
     */
    public List<Requirement> getRequirements(CrewType crewType) {
        List<Requirement> requirements;
        try{
            requirements = requirementsByCrewType.get(crewType);
        } catch (NullPointerException e){
            return new ArrayList<>();
        }
        return requirements;
    }

    // Only acceleration requirements when acceleration is set, otherwise only regular ones
    public List<Requirement> filterForOrders(List<Requirement> from, List<CrewType> allCrewTypes,
                                             CrewType currentCrewType, boolean acceleration) {
        List<Requirement> newList = new ArrayList<>();

        if (from == null || from.isEmpty()) {
            return newList;
        }

        // With a known current crew type, a requirement must list that type's id in its crew
        // groups; without one, the crew groups are not checked.
        boolean currentCrewTypesCached = (currentCrewType != null && allCrewTypes != null && !allCrewTypes.isEmpty());
        if (currentCrewTypesCached) {
            for (Requirement req : from) {
                List<Integer> crewGroups = req.getCrewGroups();
                if (crewGroups == null) continue;

                Integer crewGroup;
                for (Iterator<Integer> iter = crewGroups.iterator(); iter.hasNext(); ) {
                    crewGroup = iter.next();
                    if (!currentCrewType.getTypeId().equals(crewGroup)) {
                        continue;
                    }

                    // Both branches require an order-usable requirement that is neither tips nor
                    // feedback, and differ only in whether isAcceleration must match true or
                    // false. For example, with acceleration=false an acceleration requirement is
                    // dropped.
                    if ((acceleration && !req.isTips() && !req.isCanUseForFeedback() && req.isAcceleration() && req.isCanUseInOrders()) ||
                            (!acceleration && !req.isTips() && !req.isCanUseForFeedback() && !req.isAcceleration() && req.isCanUseInOrders())) {
                        newList.add(req);
                    }
                    // Stops at the first group equal to the current type id, so a requirement is
                    // added at most once even if its groups repeat that id.
                    break;
                }
            }
        } else {
            for (Requirement req : from) {
                if ((acceleration && !req.isCanUseForFeedback() && !req.isTips() && req.isAcceleration() && req.isCanUseInOrders()) ||
                        (!acceleration && !req.isTips() && !req.isCanUseForFeedback() && !req.isAcceleration() && req.isCanUseInOrders())) {
                    newList.add(req);
                }
            }
        }

        return newList;
    }

    public void updateForCurrentCrew(Requirement requirement, boolean checked){

        CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();

        updateRequirement(requirement, checked, currentCrewType);
    }

    /**
     * Returns the first non-null tips requirement, or null when there is none. A null crewType
     * also gives null, although the search itself does not use it.
     */
    public Requirement findTipsRequirement(List<Requirement> requirements, CrewType crewType){
        Requirement tipsRequirement = null;
        if (crewType == null){
            return null;
        }

        if (requirements == null || requirements.isEmpty()){
            return null;
        }

        for (Requirement r : requirements){
            if (r != null && r.isTips()){
                tipsRequirement = r;
                break;
            }
        }
        return tipsRequirement;
    }

    public void clearAll(){
        // Only values of existing keys are replaced, which is not a structural change to the
        // HashMap, so iterating keySet while calling put does not throw.
        for (CrewType crewType : requirementsByCrewType.keySet()) {
            requirementsByCrewType.put(crewType, new ArrayList<Requirement>());
        }
    }

    /**
     * Stores an empty list even for a crew type not yet in the map, including a null type.
     */
    public void clearForCurrentCrew(){
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        requirementsByCrewType.put(crewType, new ArrayList<Requirement>());
    }
}
