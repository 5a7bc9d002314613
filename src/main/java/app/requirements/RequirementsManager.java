/*
 * Keeps the app's requirements in one shared instance, built on first use by getInstance and
 * dropped by destroy. It works over two stores: a CrewRequirementsStore that holds per-crew-type
 * lists and a cache, and a RequirementsRepository that holds the current RequirementsSnapshot and
 * the BehaviorSubject observers read it from. load fetches a snapshot, marks it NETWORK_VALID and
 * writes it to both the repository's static store and its instance. Most read methods sort by
 * ascending getIndex. Several fall back to CrewManager's current crew type or a
 * PlaceholderCrewType when given null.
 */
package app.requirements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.crew.CrewManager;
import order.OrderManager;
import app.requirements2.CrewRequirementsStore;
import app.requirements2.RequirementUtils;
import app.requirements2.RequirementsLoader;
import app.requirements2.RequirementsRepository;
import app.rx.schedulers.DebugLogger;
import app.wiring.ApiClient;

import company.Company;

import validation.ValidationStatus.ValidationState;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import io.reactivex.subjects.BehaviorSubject;

public class RequirementsManager {

    /**
     * Built lazily by getInstance and reset to null by destroy, so the next getInstance after
     * destroy creates a fresh manager.
     */
    private static RequirementsManager instance;
    private final CrewRequirementsStore crewStore;
    private final RequirementsRepository database;
    /**
     * Taken from the repository in the constructor, so getRequirementsObservable hands out the
     * repository's own subject and observers see whatever snapshot it emits.
     */
    private final BehaviorSubject<RequirementsSnapshot> requirementsSubject;

    private static int compareByIndex(Requirement a, Requirement b) {
        // Ascending order by index: for indexes 2 and 5 this returns -3, so the requirement with
        // index 2 sorts first.
        return a.getIndex() - b.getIndex();
    }

    private RequirementsSnapshot refreshRequirements(RequirementsSnapshot snapshot) throws Exception {
        // The state is set before both writes, so the static store and the repository instance
        // both receive the NETWORK_VALID snapshot that load then discards.
        snapshot.setState(ValidationState.NETWORK_VALID);
        RequirementsRepository.storeRequirements(snapshot);
        database.updateRequirements(snapshot);
        return snapshot;
    }

    public static boolean needsReload(RequirementsSnapshot snapshot, Company company) {
        // Short-circuits on a null snapshot, so company is only read when a snapshot exists. A
        // snapshot for another company id, or a forced reload flag on ApiClient, also demands a
        // reload.
        return snapshot == null || snapshot.getCompanyId() != company.getId() || ApiClient.getInstance().isForceReload();
    }

    private List<Requirement> applyFilter(List<Requirement> requirements) {
        // Filtering runs only when the filter is active and the list has elements; otherwise the
        // same list, null included, goes back unchanged.
        if (RequirementUtils.isRequirementsFilterActive() && requirements != null && !requirements.isEmpty()) {
            return RequirementUtils.filterHiddenRequirements(requirements);
        }
        return requirements;
    }

    private RequirementsManager() {
        crewStore = new CrewRequirementsStore();
        database = new RequirementsRepository();
        requirementsSubject = database.getRequirementsSubject();
    }

    public static RequirementsManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized (RequirementsManager.class) {
                if (instance == null) {
                    instance = new RequirementsManager();
                }
            }
        }
        return instance;
    }

    public boolean hasCrewRequirements() {
        // Uses the copying path, which drops null entries, so a list holding only nulls counts as
        // having no requirements.
        List<Requirement> requirements = getSortedCopies(CrewManager.getInstance().getCurrentCrewType());
        return requirements != null && !requirements.isEmpty();
    }

    /**
     * Loads requirements, then refreshes and stores them via refreshRequirements; the result is
     * exposed as a Completable.
     */
    public Completable load() {
        DebugLogger.getInstance().debugWithTag(RequirementsManager.class, "LOADING", "I started");
        // If loadRequirements returns null the Maybe completes empty, refreshRequirements is
        // skipped and the Completable still completes; an exception from either step ends it with
        // an error instead.
        return Maybe.fromCallable(RequirementsLoader::loadRequirements)
                .map(this::refreshRequirements)
                .ignoreElement();
    }

    public void resetRequirementValues(List<Requirement> requirements) {
        database.resetRequirementValues(requirements);
    }

    public void saveCrewRequirements(CrewType crewType, List<Requirement> requirements) {
        // Null or empty input is ignored, so the store never receives an empty save.
        if (crewType == null || requirements == null || requirements.isEmpty()) {
            return;
        }
        crewStore.save(crewType, requirements);
    }

    public void cacheRequirements(List<Requirement> requirements) {
        crewStore.cache(requirements);
    }

    public void updateNetworkState(ValidationState state) {
        // Reads the repository's current snapshot, changes only its state and writes it back, so
        // it expects a snapshot to be present already.
        RequirementsSnapshot snapshot = getRequirementsState();
        snapshot.setState(state);
        database.updateRequirements(snapshot);
    }

    public void setRequirementChecked(Requirement requirement, boolean checked) {
        database.setRequirementSelected(requirement, checked);
    }

    public void markRequirementsChecked(List<Requirement> requirements) {
        // A null list is ignored; otherwise each element is marked selected through the repository
        // one call at a time.
        if (requirements == null) {
            return;
        }
        for (Requirement req : requirements) {
            setRequirementChecked(req, true);
        }
    }

    public void clearRequirements() {
        database.resetRequirements();
    }

    void clearDatabase() {
        database.clearRequirements();
    }

    public void addRequirement(CrewType crewType, Requirement requirement) {
        // The placeholder is put in before the null check on the requirement, so it is built even
        // when nothing is added.
        if (crewType == null) {
            crewType = new PlaceholderCrewType();
        }
        if (requirement == null) {
            return;
        }
        crewStore.add(crewType, requirement);
    }

    public void addRequirements(CrewType crewType, List<Requirement> requirements) {
        if (crewType == null) {
            crewType = new PlaceholderCrewType();
        }
        if (requirements == null || requirements.isEmpty()) {
            return;
        }
        crewStore.addAll(crewType, requirements);
    }

    public boolean isRequired() {
        // True when any one holds: the current crew type has requirements, the order is private,
        // or friend orders are allowed.
        return hasCrewRequirements()
                || OrderManager.getInstance().isOrderPrivate()
                || OrderManager.getInstance().isFriendOrderAllowed();
    }

    public void clearCache() {
        crewStore.clear();
    }

    public void clearAllCaches() {
        crewStore.clear();
        crewStore.clearCrew(null);
    }

    public void clearCrewRequirements(CrewType crewType) {
        crewStore.clearCrew(crewType);
    }

    public void copyRequirements(CrewType target, CrewType source) {
        List<Requirement> sourceRequirements = getSortedCopies(source);
        // A null source list becomes an empty one, so the store always receives a non-null list of
        // copies already in index order.
        List<Requirement> copy = sourceRequirements != null ? new ArrayList<>(sourceRequirements) : new ArrayList<>();
        crewStore.copy(target, source, copy);
    }

    public void syncRequirements(CrewType crewType) {
        // Prunes the crew store in two passes for the given crew type; removeOtherCrewTypes runs
        // before removeAccelerations.
        RequirementUtils.removeOtherCrewTypes(crewStore, crewType);
        RequirementUtils.removeAccelerations(crewStore, crewType);
    }

    public void destroy() {
        // The repository is cleared before the shared reference is dropped.
        clearDatabase();
        instance = null;
    }

    public List<Requirement> getSortedRequirements(CrewType crewType) {
        if (crewType == null) {
            crewType = CrewManager.getInstance().getCurrentCrewType();
        }
        List<Requirement> requirements = database.getRequirements(crewType);
        // The repository's list is sorted in place; a null result is passed back as null.
        if (requirements != null) {
            Collections.sort(requirements, getComparator());
        }
        return requirements;
    }

    public List<Requirement> getCachedRequirements(Boolean isCity) {
        List<Requirement> cached = crewStore.getCached(isCity);
        // Falls back when the cache is empty: requirements for the current crew type come from the
        // repository and go back into the cache if non-empty. For example an empty cache and a
        // crew type with 3 requirements caches and returns those 3. isCity plays no part in this
        // fallback.
        if (cached == null || cached.isEmpty()) {
            CrewType currentCrew = CrewManager.getInstance().getCurrentCrewType();
            if (currentCrew != null) {
                cached = fetchRequirements(currentCrew);
                if (cached != null && !cached.isEmpty()) {
                    crewStore.cache(cached);
                }
            }
        }
        if (cached != null) {
            Collections.sort(cached, getComparator());
        }
        return cached;
    }

    public List<Requirement> fetchRequirements(CrewType crewType) {
        // Passes true as the repository's flag for an order and sorts the result without a null
        // check, so the repository is expected to return a list.
        List<Requirement> result = database.getRequirementsForOrder(crewType, true);
        Collections.sort(result, getComparator());
        return result;
    }

    public List<Requirement> getAllRequirements(CrewType crewType, Boolean isCity) {
        List<Requirement> all = new ArrayList<>();
        List<Requirement> cached = crewStore.getCached(isCity);
        List<Requirement> stored = applyFilter(crewStore.getAll(crewType, isCity));
        // Cached entries come first, then the filtered stored ones, with no de-duplication: 2
        // cached and 3 stored give a list of 5.
        if (cached != null && !cached.isEmpty()) {
            all.addAll(cached);
        }
        if (stored != null && !stored.isEmpty()) {
            all.addAll(stored);
        }
        return all;
    }

    public Requirement getRequirementAt(int index) {
        return database.findRequirementById(index);
    }

    public RequirementsSnapshot getRequirementsState() {
        return database.getCurrentRequirements();
    }

    public BehaviorSubject<RequirementsSnapshot> getRequirementsObservable() {
        return requirementsSubject;
    }

    /**
     * Returns copies so callers can edit them without touching stored requirements. A null or
     * empty list is returned as is.
     */
    public List<Requirement> getSortedCopies(CrewType crewType) {
        List<Requirement> requirements = database.getAvailableRequirements(crewType, false);
        List<Requirement> copies = new ArrayList<>();
        if (requirements == null || requirements.isEmpty()) {
            return requirements;
        }
        // Sorts the list the repository returned in place, then copies each non-null element, so
        // the result is in index order.
        Collections.sort(requirements, getComparator());
        for (Requirement req : requirements) {
            if (req != null) {
                copies.add(new Requirement(req));
            }
        }
        return copies;
    }

    public Comparator<Requirement> getComparator() {
        return (a, b) -> compareByIndex(a, b);
    }

    public List<Requirement> getFilteredRequirements(CrewType crewType, boolean includeArchived, boolean rawOnly) {
        if (crewType == null) {
            crewType = new PlaceholderCrewType();
        }
        // includeArchived is passed as the store's second argument; rawOnly skips the
        // hidden-requirements filter but the result is still sorted.
        List<Requirement> all = crewStore.getAll(crewType, includeArchived);
        if (!rawOnly) {
            all = applyFilter(all);
        }
        if (all != null) {
            Collections.sort(all, getComparator());
        }
        return all;
    }

    public List<Requirement> getRequirementsOrEmpty(CrewType crewType) {
        List<Requirement> result = database.getRequirementsByType(crewType);
        // Never returns null, so callers can iterate the result directly.
        return result != null ? result : new ArrayList<>();
    }

    public Requirement getFirstRequirement(CrewType crewType) {
        // A null crew type returns null without asking the repository.
        if (crewType != null) {
            return database.getFirstRequirement(crewType);
        }
        return null;
    }

    public boolean hasSortedRequirements() {
        // Same test as hasCrewRequirements except that a missing current crew type is replaced by
        // a PlaceholderCrewType.
        CrewType currentCrew = CrewManager.getInstance().getCurrentCrewType();
        if (currentCrew == null) {
            currentCrew = new PlaceholderCrewType();
        }
        List<Requirement> requirements = getSortedCopies(currentCrew);
        return requirements != null && !requirements.isEmpty();
    }
}
