/*
 * Serves requirements from a snapshot cached per selected service and keeps per-crew selections in
 * the shared RequirementCache, to which most filtering and selection calls delegate. Each read
 * looks the snapshot up again under the currently selected service name, so switching service
 * changes what later calls return. updateRequirements both caches a snapshot and emits it on the
 * BehaviorSubject, while the static storeRequirements only caches it, so subscribers learn nothing
 * of the latter.
 */
package app.requirements2;

import app.events.VirtualServiceManager;
import java.util.ArrayList;
import java.util.List;

import crew.ClientCrewTypes;

import app.crew.CrewManager;

import data.cache.VtmGroupCache;

import requirements.RequirementCache;

import io.reactivex.subjects.BehaviorSubject;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;

public class RequirementsRepository {

    private final RequirementCache store;
    private final BehaviorSubject<RequirementsSnapshot> stateSubject;

    public RequirementsRepository() {
        this.store = RequirementCache.getInstance();
        this.stateSubject = BehaviorSubject.create();
        // With no snapshot cached for the selected service the subject starts empty, and
        // subscribers receive nothing until updateRequirements runs.
        RequirementsSnapshot requirementsSnapshot = VtmGroupCache.getInstance().getRequirementsSnapshot(VirtualServiceManager.getInstance().getSelectedServiceName());
        if (requirementsSnapshot != null) {
            stateSubject.onNext(requirementsSnapshot);
        }
    }

    public static void storeRequirements(RequirementsSnapshot requirementsSnapshot) {
        VtmGroupCache.getInstance().putRequirementsSnapshot(requirementsSnapshot, VirtualServiceManager.getInstance().getSelectedServiceName());
    }

    public List<Requirement> getRequirements(CrewType type) {
        // Returns null when no snapshot is cached, whereas getRequirementsForOrder and
        // getAvailableRequirements return an empty list, so callers must handle both.
        if (getCurrentRequirements() == null) {
            return null;
        }
        return store.copyForFeedback(getCurrentRequirements().getRequirements(), type);
    }

    public List<Requirement> getRequirementsForOrder(CrewType type, boolean orders) {
        if (getCurrentRequirements() == null) {
            return new ArrayList<>();
        }
        CrewManager crewManager = CrewManager.getInstance();
        ClientCrewTypes clientCrewTypes = crewManager.getCurrentState();
        // With no crew state the crew type list passed on is null.
        List<CrewType> crewTypes = clientCrewTypes != null ? clientCrewTypes.getCrewTypes() : null;

        return store.filterForOrders(getCurrentRequirements().getRequirements(), crewTypes, type, orders);
    }

    public Requirement findRequirementById(int requirementId) {
        if (getCurrentRequirements() == null) {
            return null;
        }
        List<Requirement> requirementList = getCurrentRequirements().getRequirements();
        if (requirementList != null && !requirementList.isEmpty()) {
            // An id match that cannot be used for order bundles is passed over and the search
            // continues; a hit is returned as a new Requirement built from the cached one, not the
            // cached object itself.
            for (Requirement requirement : requirementList) {
                if (requirement != null && requirement.getRequirementId() == requirementId) {
                    if (requirement.isCanUseForOrderBundles()) {
                        return new Requirement(requirement);
                    }
                }
            }
        }
        return null;
    }

    public RequirementsSnapshot getCurrentRequirements() {
        return VtmGroupCache.getInstance().getRequirementsSnapshot(VirtualServiceManager.getInstance().getSelectedServiceName());
    }

    public BehaviorSubject<RequirementsSnapshot> getRequirementsSubject() {
        return stateSubject;
    }

    public List<Requirement> getAvailableRequirements(CrewType type, boolean freshCat) {
        if (getCurrentRequirements() == null) {
            return new ArrayList<>();
        }
        ClientCrewTypes clientCrewTypes = CrewManager.getInstance().getCurrentState();
        List<CrewType> crewTypes = clientCrewTypes != null ? clientCrewTypes.getCrewTypes() : null;

        // Makes the same call as getRequirementsForOrder, with freshCat in place of orders.
        return store.filterForOrders(getCurrentRequirements().getRequirements(), crewTypes, type, freshCat);
    }

    public List<Requirement> getRequirementsByType(CrewType crewType) {
        // Goes to the store directly, without checking for a cached snapshot.
        return store.getRequirements(crewType);
    }

    public Requirement getFirstRequirement(CrewType type) {
        if (getCurrentRequirements() == null) {
            return null;
        }
        return store.findTipsRequirement(getCurrentRequirements().getRequirements(), type);
    }

    public void resetRequirementValues(List<Requirement> requirements) {
        if (requirements != null && !requirements.isEmpty()) {
            // Changes the given objects in place, setting each current value back to its default.
            for (Requirement requirement : requirements) {
                requirement.getValue().setCurrentValue(requirement.getValue().getDefaultValue());
            }
        }
    }

    public void updateRequirements(RequirementsSnapshot snapshot) {
        // The snapshot is cached before it is emitted, so a subscriber that calls
        // getCurrentRequirements sees the new one.
        VtmGroupCache.getInstance().putRequirementsSnapshot(snapshot, VirtualServiceManager.getInstance().getSelectedServiceName());
        stateSubject.onNext(snapshot);
    }

    public void setRequirementSelected(Requirement requirement, boolean selected) {
        store.updateForCurrentCrew(requirement, selected);
    }

    public void resetRequirements() {
        store.clearAll();
    }

    public void clearRequirements() {
        store.clearForCurrentCrew();
    }
}
