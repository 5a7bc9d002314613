/*
 * Static helpers that adjust and filter requirements through the RequirementsManager, OrderManager
 * and CrewManager singletons. removeAccelerations refills the requirement cache with only the
 * acceleration requirements the crew type still offers, and removeOtherCrewTypes drops every other
 * crew type of the same delivery kind from a store. The last two methods decide whether
 * requirements whose ids the order reports are hidden, and which ones.
 */
package app.requirements2;

import java.util.ArrayList;
import java.util.List;

import app.crew.CrewManager;
import order.OrderManager;
import app.order3.Order2;
import app.order3.OrderDraft;
import app.requirements.RequirementsManager;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class RequirementUtils {
    public static void removeAccelerations(CrewRequirementsStore store, CrewType crewType) {
        if (store == null || crewType == null) return;
        List<Requirement> requirements = RequirementsManager.getInstance().fetchRequirements(crewType);
        // Copies are taken before the cache is cleared below, and the cache is then refilled from
        // these copies.
        List<Requirement> active = RequirementsManager.getInstance().getCachedRequirements(false);
        List<Requirement> usedRequirements = new ArrayList<>();
        if (active != null && !active.isEmpty()) {
            for (Requirement requirement : active) {
                if (requirement != null) {
                    usedRequirements.add(new Requirement(requirement));
                }
            }
        }
        // If no acceleration survives the filter the cache stays empty, so every earlier selection
        // is lost.
        RequirementsManager.getInstance().clearCache();

        // keep only the acceleration requirements still offered for this crew type
        List<Requirement> accelerations = new ArrayList<>();
        if (!usedRequirements.isEmpty()) {
            for (Requirement requirement : usedRequirements) {
                if (requirement == null) continue;
                // The crew type's list is matched through Requirement.equals on a copy, not by
                // identity.
                if (requirement.isAcceleration() && requirements.contains(requirement)) {
                    accelerations.add(requirement);
                }
            }
        }
        if (!accelerations.isEmpty()) {
            RequirementsManager.getInstance().cacheRequirements(accelerations);
        }
    }

    public static void removeOtherCrewTypes(CrewRequirementsStore store, CrewType crewType) {
        if (OrderManager.getInstance().getPendingOrder() == null || crewType == null)
            return;

        // Only types with the same delivery flag as crewType are listed, so types of the other
        // kind stay in the store.
        List<CrewType> crewTypes = CrewManager.getInstance().getCrewTypes(false, crewType.isDelivery());
        if (crewTypes == null || crewTypes.isEmpty()) {
            return;
        }

        for (CrewType type : crewTypes) {
            // The type to keep is recognised by an equal type id, not by reference.
            if (type == null || type.getTypeId().equals(crewType.getTypeId())) {
                continue;
            }
            store.removeCrewType(type);
        }
    }

    public static List<Requirement> filterHiddenRequirements(List<Requirement> requirements) {
        List<Requirement> filteredRequirements = new ArrayList<>();
        boolean isOrderCheckable = OrderManager.getInstance().isOrderCheckable();
        List<Long> approvedRequirements = OrderManager.getInstance().parseOrderIds();
        if (!isOrderCheckable || approvedRequirements == null || approvedRequirements.isEmpty()) {
            // When no filtering applies the caller's own list is returned, not a copy.
            return requirements;
        }

        // With requirement ids 1, 2 and 3 and approved ids [2], the result holds 1 and 3.
        for (Requirement requirement : requirements) {
            if (!approvedRequirements.contains(requirement.getRequirementId())) {
                filteredRequirements.add(requirement);
            }
        }
        return filteredRequirements;
    }

    public static boolean isRequirementsFilterActive() {
        boolean isOrderCheckable = OrderManager.getInstance().isOrderCheckable();
        if (!isOrderCheckable) return false;

        List<Long> approvedRequirements = OrderManager.getInstance().parseOrderIds();
        if (approvedRequirements == null || approvedRequirements.isEmpty()) {
            return false;
        }

        if (OrderManager.getInstance().hasOrder()) {
            Order2 pendingOrder = OrderManager.getInstance().getPendingOrder();
            // A pending order takes precedence over the draft; either way the filter counts as
            // active only for a single stop, a check that filterHiddenRequirements does not make.
            return pendingOrder != null && !pendingOrder.hasMultipleStops();
        } else {
            OrderDraft activeDraft = OrderManager.getInstance().getOrderDraft();
            return activeDraft != null && !activeDraft.hasMultipleDestinations();
        }
    }
}
