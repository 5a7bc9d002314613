/*
 * Keeps the client's crew types and the current crew type selection in one lazily created
 * instance, built on a CrewStore whose two BehaviorSubjects it exposes. loadCrews either reuses
 * the store's groups, when ApiClient allows cached crew types, or fetches them lazily through
 * CrewGroupsLoader. Either way the result gets a validation state and indexes, is handed to
 * CrewStore.saveGroups and store.updateGroups, and its names are copied into typeNames. Most
 * queries read the store through getCurrentState, which also refreshes typeNames. The sorted and
 * filtered type lists are memoized in fields that callers have to clear after the groups change.
 * The last part of the class forwards crew lists and order flags from OrderListManager and
 * OrderManager.
 */
package app.crew;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.order3.OrderBuilder;
import app.order3.Order2;
import app.crew3.OrderListUtils;
import app.crew5.AssignedCrew;
import app.orders.OrderListManager;
import order.OrderManager;
import io.reactivex.Observable;

import company.Company;

import clientinfo.ClientInfoRepository;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType.CrewGroupProperties;

import io.reactivex.Maybe;

import app.crew2.CrewStore;

import app.rx.schedulers.DebugLogger;

import crew.ClientCrewTypes;

import io.reactivex.subjects.BehaviorSubject;

import app.wiring.ApiClient;

import validation.ValidationStatus;

import app.crew2.CrewTypeHelper;

import app.crew2.CrewGroupsLoader;

public class CrewManager {

    /**
     * Created by getInstance and set back to null by releaseInstance; the next getInstance after a
     * release builds a new manager with a new CrewStore.
     */
    private static CrewManager instance;
    /**
     * Static, so a value set through setCacheEnabled is also what the next constructed manager
     * passes to its CrewStore; starts as false.
     */
    private static boolean cacheEnabled = false;

    private final CrewStore store;
    private final BehaviorSubject<ClientCrewTypes> crewsObservable;
    /**
     * Public, and also returned as is by getRangeObservable and in hidden form by
     * observeCrewTypeCounts.
     */
    public final BehaviorSubject<Pair<Integer, Integer>> rangeObservable;
    /**
     * Maps type id to name, filled by fillTypeNames; this class only adds or overwrites entries,
     * so names from earlier loads stay.
     */
    private final SparseArray<String> typeNames = new SparseArray<>();

    /**
     * Memo slots for getCrewTypes, one per (cached, gum) pair: None is (false, false), First is
     * (true, false), Second is (false, true), Both is (true, true).
     */
    private List<CrewType> filteredTypesNone;
    private List<CrewType> filteredTypesFirst;
    private List<CrewType> filteredTypesSecond;
    private List<CrewType> filteredTypesBoth;

    /**
     * crewSelected is set by selectCrewType and setCrewSelected, and selectionLocked makes
     * selectSingleCrewType do nothing; only their setters change the rest.
     */
    private boolean crewSelected;
    private boolean selectionActive;
    private boolean selectionLocked;
    /**
     * loading and loadingError are written only by the callbacks of the network Maybe in
     * loadCrews; the cached path leaves them untouched.
     */
    private boolean loading;
    private boolean loadingError;
    private boolean needsRefresh;

    /**
     * Memo for getSortedTypes; only clearTypeCache resets it.
     */
    private List<CrewType> allCrewTypes;

    private CrewManager() {
        // The static flag is read only here; later changes reach this store through setForced in
        // setCacheEnabled.
        store = new CrewStore(cacheEnabled);

        crewsObservable = store.crewGroupChanges;
        rangeObservable = store.crewTypeChanges;
    }

    /**
     * True when nothing is stored or the stored types belong to another client id; company must
     * not be null.
     */
    public static boolean isStale(ClientCrewTypes stored, Company company) {
        return stored == null || stored.getClientId() != company.getId();
    }

    /**
     * Double-checked locking, so only the first caller, or a caller that runs after
     * releaseInstance, builds the manager.
     */
    public static CrewManager getInstance() {
        if (instance == null) {
            synchronized (CrewManager.class) {
                if (instance == null) {
                    instance = new CrewManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing on a null holder or a null list, but each listed type must be non-null, because
     * its id and name are read directly.
     */
    private void fillTypeNames(ClientCrewTypes stored) {
        if (stored == null) {
            return;
        }
        List<CrewType> types = stored.getCrewTypes();
        if (types == null) {
            return;
        }
        for (CrewType type : types) {
            typeNames.put(type.getTypeId(), type.getName());
        }
    }

    /**
     * Indexes are assigned before the groups are saved and handed to the store, so both receive
     * the indexed, NETWORK_VALID object; declared to throw so it fits Maybe.map.
     */
    private ClientCrewTypes finishLoad(ClientCrewTypes result) throws Exception {
        result.setState(ValidationStatus.ValidationState.NETWORK_VALID);
        CrewTypeHelper.assignIndexes(result);
        CrewStore.saveGroups(result);
        store.updateGroups(result);
        fillTypeNames(result);
        return result;
    }

    public Maybe<ClientCrewTypes> loadCrews() {
        DebugLogger.getInstance().debugWithTag(CrewManager.class, "LOADING", "I started");
        // The cached path repeats finishLoad's steps but marks CACHE_CHECKED and returns at once;
        // with no stored groups it falls through to the network fetch.
        if (ApiClient.getInstance().shouldUseCachedCrewTypes()) {
            ClientCrewTypes cached = store.getGroups();
            if (cached != null) {
                cached.setState(ValidationStatus.ValidationState.CACHE_CHECKED);
                CrewTypeHelper.assignIndexes(cached);
                CrewStore.saveGroups(cached);
                store.updateGroups(cached);
                fillTypeNames(cached);
                return Maybe.just(cached);
            }
        }

        // Nothing is fetched until subscription, and if fetchCrewTypes returns null the Maybe
        // completes empty and finishLoad is skipped.
        return Maybe
                .fromCallable(CrewGroupsLoader::fetchCrewTypes)
                .map(this::finishLoad)
                .doOnSubscribe(d -> {
                    loading = true;
                    loadingError = false;
                })
                .doOnError(e -> loadingError = true)
                .doFinally(() -> loading = false);
    }

    public List<CrewType> getSiblingTypes(CrewType type) {
        return CrewTypeHelper.getSubGroups(getCurrentState(), type);
    }

    public void clearCache() {
        store.clearCache();
    }

    public void resetTypes() {
        CrewTypeHelper.selectDefaultCrewType();
    }

    /**
     * Updates both the static default for future instances and the existing store.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        store.setForced(enabled);
    }

    public void updateState(ValidationStatus.ValidationState state) {
        ClientCrewTypes current = getStoredState();
        if (current != null) {
            current.setState(state);
        }
        // Runs even when nothing is stored, so the store then receives null.
        store.updateGroups(current);
    }

    public void setCrewSelected(boolean selected) {
        this.crewSelected = selected;
    }

    /**
     * The selection is stored and marked even for null or isJaldaTo types, but only a non-null,
     * non-isJaldaTo type is passed on, and only when an OrderBuilder instance exists.
     */
    public void selectCrewType(CrewType crewType) {
        crewSelected = true;
        store.setCurrentCrewType(crewType);

        OrderBuilder builder = OrderBuilder.getInstance();
        if (builder != null && crewType != null && !crewType.isJaldaTo()) {
            builder.setCrewType(crewType);
        }
    }

    /**
     * Looks the id up in the store's groups as they are; for an unknown id it re-applies the
     * current state with false instead of selecting anything.
     */
    public void selectCrewById(int typeId) {
        CrewType found = getCrewTypeById(typeId);
        if (found != null) {
            selectCrewType(found);
        } else {
            store.applyGroups(getCurrentState(), false);
        }
    }

    /**
     * False for a missing or empty list; true only when each entry is null, isHide or isJaldaTo.
     * Example: [hidden A, isJaldaTo B] gives true, and adding a visible C makes it false.
     */
    public boolean hasOnlyUnselectableTypes() {
        List<CrewType> result = getSortedTypes();
        if (result == null || result.isEmpty()) {
            return false;
        }
        for (CrewType ct : result) {
            if (ct != null && !ct.isHide() && !ct.isJaldaTo()) {
                return false;
            }
        }
        return true;
    }

    public void clearSelection() {
        CrewTypeHelper.selectJaldaTo();
    }

    public void clearFilteredCaches() {
        filteredTypesNone = null;
        filteredTypesBoth = null;
        filteredTypesSecond = null;
    }

    public void releaseInstance() {
        instance = null;
    }

    public void resetStore() {
        store.selectDefault();
    }

    public void applyCrew() {
        store.applyGroups(getCurrentState(), true);
    }

    /**
     * Call after the groups change, or getSortedTypes keeps returning the old sorted list.
     */
    public void clearTypeCache() {
        allCrewTypes = null;
        filteredTypesNone = null;
    }

    public SparseArray<String> getTypeNames() {
        // Returns the live map, so callers see later fillTypeNames updates.
        return typeNames;
    }

    public BehaviorSubject<Pair<Integer, Integer>> getRangeObservable() {
        return rangeObservable;
    }

    /**
     * Ids come from getCurrentState and skip null and isJaldaTo entries; missing data gives an
     * empty list, never null.
     */
    public List<Integer> getTypeIds() {
        List<Integer> ids = new ArrayList<>();
        ClientCrewTypes stored = getCurrentState();
        if (stored == null) {
            return ids;
        }
        List<CrewType> types = stored.getCrewTypes();
        if (types == null || types.isEmpty()) {
            return ids;
        }
        for (CrewType ct : types) {
            if (ct != null && !ct.isJaldaTo()) {
                ids.add(ct.getTypeId());
            }
        }
        return ids;
    }

    public CrewType getCrewTypeById(int id) {
        // Searches the store's groups without the getCurrentState pass.
        return CrewTypeHelper.findById(store.getGroups(), id);
    }

    public BehaviorSubject<ClientCrewTypes> getCrewsObservable() {
        return crewsObservable;
    }

    /**
     * A new placeholder each call (id 0, empty name, BUSES) that is not added to the store.
     */
    public CrewType createDefaultCrew() {
        CrewType ct = new CrewType();
        ct.setTypeId(0);
        ct.setName("");
        ct.setCrewGroupProperties(CrewGroupProperties.BUSES);
        return ct;
    }

    public ClientCrewTypes getCurrentState() {
        ClientCrewTypes stored = store.getGroups();
        // Names are refreshed from the store's groups before filterVisible runs, so typeNames also
        // covers types the filter drops.
        fillTypeNames(stored);
        return CrewTypeHelper.filterVisible(stored);
    }

    public List<CrewType> getCrewTypesByFlag(boolean visible) {
        ClientCrewTypes cached = CrewTypeHelper.filterAvailable(store.getGroups(), visible);
        // Null when the helper yields nothing; otherwise the holder's own list.
        if (cached == null) {
            return null;
        }
        return cached.getCrewTypes();
    }

    public List<CrewType> getAllCrewTypes() {
        return CrewTypeHelper.getSelectableTypes();
    }

    public List<CrewType> getSystemCrewTypes() {
        return CrewTypeHelper.getNonSpecialTypes();
    }

    public CrewType findPreferredCrew(CrewType fallback) {
        // Reads the store of the current singleton rather than this.store; the two are the same
        // while this object is the instance.
        ClientCrewTypes ct = CrewManager.getInstance().store.getGroups();
        if (ct == null) {
            return fallback;
        }
        List<CrewType> types = ct.getCrewTypes();
        if (types == null || types.isEmpty()) {
            return fallback;
        }
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        List<Integer> preferred = client == null ? null : client.getCrewGroupsFilter();
        // Without a client or a group filter, the first stored type wins whatever its flags are.
        if (preferred == null || preferred.isEmpty()) {
            return types.get(0);
        }
        // Walks the stored order, not the filter order. Example: filter [5, 7] over types with ids
        // [3, 7, 5] returns the type with id 7. No match returns fallback.
        for (CrewType t : types) {
            if (preferred.contains(t.getTypeId())) {
                return t;
            }
        }
        return fallback;
    }

    public CrewType pickCrew(List<CrewType> cache) {
        return store.findMinIndex(cache);
    }

    public ClientCrewTypes getStoredState() {
        return store.getGroups();
    }

    public CrewType getCurrentCrewType() {
        return store.getCurrentCrewType();
    }

    public int getCurrentCrewId() {
        // 0 when nothing is selected.
        if (store.getCurrentCrewType() != null) {
            return store.getCurrentCrewType().getTypeId();
        }
        return 0;
    }

    public List<Integer> getPartnerTypeIds() {
        List<Integer> ids = new ArrayList<>();
        // Keeps only the isJaldaTo entries among getCrewTypesByFlag(false).
        List<CrewType> hidden = getCrewTypesByFlag(false);
        if (hidden != null) {
            for (CrewType t : hidden) {
                if (t != null && t.isJaldaTo()) {
                    ids.add(t.getTypeId());
                }
            }
        }
        return ids;
    }

    public CrewType getInfoCrew(ClientInfo info) {
        if (info != null && info.canUseJaldaTo()) {
            // Builds a new type object on every call; null when info is null or canUseJaldaTo is
            // false.
            return CrewTypeHelper.createJaldaToType();
        }
        return null;
    }

    public List<CrewType> getSortedTypes() {
        List<CrewType> cached = this.allCrewTypes;
        // Only non-empty results are memoized, so a null or empty result is computed again on
        // every call; callers get the memoized list itself, so changing it changes the memo.
        if (cached != null) {
            return cached;
        }
        List<CrewType> types = CrewTypeHelper.getUniqueTypes(getCurrentState());
        if (types == null || types.isEmpty()) {
            return types;
        }
        // Sorts the helper's list in place before storing it.
        Collections.sort(types, CrewTypeHelper.getSortComparator());
        this.allCrewTypes = types;
        return allCrewTypes;
    }

    public CrewType findMatchingType(CrewType source) {
        return CrewTypeHelper.findMatchingGroup(getSortedTypes(), source);
    }

    public List<CrewType> getCrewTypes(boolean cached, boolean gum) {
        if (cached && gum && filteredTypesBoth != null) {
            return filteredTypesBoth;
        }
        if (cached && !gum && filteredTypesFirst != null) {
            return filteredTypesFirst;
        }
        if (!cached && gum && filteredTypesSecond != null) {
            return filteredTypesSecond;
        }
        if (!cached && !gum && filteredTypesNone != null) {
            return filteredTypesNone;
        }

        // Reached when the matching slot is empty; null or empty results are returned unsorted.
        List<CrewType> result = CrewTypeHelper.filterByProperties(getCurrentState(), cached, gum);

        if (result != null && !result.isEmpty()) {
            Collections.sort(result, CrewTypeHelper.getSortComparator());
            // a result is stored only into a cache slot that is already filled
            if (cached && gum && filteredTypesBoth != null) {
                filteredTypesBoth = result;
            } else if (cached && !gum && filteredTypesFirst != null) {
                filteredTypesFirst = result;
            } else if (!cached && gum && filteredTypesSecond != null) {
                filteredTypesSecond = result;
            } else if (!cached && !gum && filteredTypesNone != null) {
                filteredTypesNone = result;
            }
        }

        return result;
    }

    public boolean isBusesCrew() {
        CrewType current = getCurrentCrewType();
        return current != null && current.getCrewGroupProperties() == CrewGroupProperties.BUSES;
    }

    public boolean hasSubCrews() {
        return CrewTypeHelper.hasAnyUsable(getCurrentState());
    }

    public boolean checkFlag(boolean priority) {
        return CrewTypeHelper.hasEnabledTypes(getCurrentState(), priority);
    }

    public boolean isDeliveryCrew() {
        CrewType current = getCurrentCrewType();
        return current != null && current.getCrewGroupProperties() == CrewGroupProperties.DELIVERY;
    }

    public boolean isCrewSelected() {
        return crewSelected;
    }

    /**
     * Only NORMAL and DELIVERY count; any other property or no selection gives false.
     */
    public boolean isNormalOrDelivery() {
        CrewType current = getCurrentCrewType();
        if (current == null) {
            return false;
        }
        return current.getCrewGroupProperties() == CrewGroupProperties.NORMAL
                || current.getCrewGroupProperties() == CrewGroupProperties.DELIVERY;
    }

    public boolean hasPartners() {
        return CrewTypeHelper.hasNonSpecialTypes(getCurrentState());
    }

    public boolean isPartnerCrew() {
        CrewType current = getCurrentCrewType();
        if (current == null) {
            return false;
        }
        // PARTNER and FRAME_PARTNER both count as partner crews.
        return current.getCrewGroupProperties() == CrewGroupProperties.PARTNER
                || current.getCrewGroupProperties() == CrewGroupProperties.FRAME_PARTNER;
    }

    public boolean hasCrewDescription() {
        CrewType current = getCurrentCrewType();
        if (current == null) {
            return false;
        }
        // Needs both the super-group flag and a name; TextUtils.isEmpty treats null as empty.
        return current.isInSuperGroup() && !TextUtils.isEmpty(current.getSuperGroupName());
    }

    public boolean isCrewValid() {
        return CrewTypeHelper.isFirstSelectable(getStoredState());
    }

    public boolean hasNormalTypes() {
        // Flag false here, while hasRegularTypes below asks for flag true.
        List<CrewType> items = getCrewTypesByFlag(false);
        return items != null && !items.isEmpty();
    }

    public boolean hasRegularTypes() {
        List<CrewType> visible = getCrewTypesByFlag(true);
        return visible != null && !visible.isEmpty();
    }

    public boolean isSuperGroup() {
        CrewType current = getCurrentCrewType();
        return current != null && current.getCrewGroupProperties() == CrewGroupProperties.SUPER_GROUP;
    }

    public boolean isCrewActive() {
        CrewType current = getCurrentCrewType();
        return current != null && current.isClientAgreement();
    }

    public boolean hasSpecialTypes() {
        return CrewTypeHelper.hasSpecialTypes(getCurrentState());
    }

    // ---- crews around the client (held by OrderListManager) as the map and lists want them ----

    public List<AssignedCrew> getCrews() {
        // Returns OrderListManager's list itself, so clearCrews empties it for every holder.
        return OrderListManager.getInstance().getOrders();
    }

    public List<AssignedCrew> getAllCrews() {
        return OrderListManager.getInstance().getSharedOrders();
    }

    public List<AssignedCrew> getCrewsForMap() {
        return OrderListManager.getInstance().getSortedAvailable();
    }

    public List<AssignedCrew> getNearestCrews() {
        // Works on a copy from OrderListUtils, so the sort below leaves the manager's list alone.
        return OrderListUtils.copyAndSortOrders(getCrews());
    }

    public List<AssignedCrew> getMostRatedCrews() {
        List<AssignedCrew> crews = OrderListUtils.copyAndSortOrders(getCrews());
        // Sorts from highest to lowest rating (b before a). Example: ratings 4.2 and 4.9 give 4.9
        // first. Collections.sort is stable, so ties keep the order copyAndSortOrders gave.
        Collections.sort(crews, (a, b) -> Double.compare(b.getRating(), a.getRating()));
        return crews;
    }

    public List<AssignedCrew> getFavouriteCrews() {
        return OrderListUtils.getOrdersForList(getCrews(), true, true, 0);
    }

    public boolean hasAvailableCrews() {
        // Expects getSortedAvailable to return a non-null list.
        return !getCrewsForMap().isEmpty();
    }

    public void clearCrews() {
        // Both lists are cleared in place; only the first is null-checked.
        List<AssignedCrew> crews = getCrews();
        if (crews != null) crews.clear();
        OrderListManager.getInstance().getSharedOrders().clear();
    }

    /** Crews of one crew group (all groups when crewGroupId is 0); only those with a position when onMap. */
    public List<AssignedCrew> filterCrews(List<AssignedCrew> crews, boolean onMap, int crewGroupId) {
        List<AssignedCrew> result = new ArrayList<>();
        // A null input gives an empty list, and null entries are skipped.
        if (crews != null) {
            for (AssignedCrew crew : crews) {
                if (crew != null && (crewGroupId == 0 || crew.getCrewGroupId() == crewGroupId) && (!onMap || crew.hasLocation())) {
                    result.add(crew);
                }
            }
        }
        return result;
    }

    public boolean isCrewsHidden() {
        CrewType current = getCurrentCrewType();
        return current != null && current.isHiddenCrews();
    }

    public boolean isCrewsDisabled() {
        // Simply the negation of OrderListManager.isCrewsShown.
        return !OrderListManager.getInstance().isCrewsShown();
    }

    public boolean isCrewListShown() {
        // Needs both the manager's show flag and at least one crew from getCrewsForMap.
        return OrderListManager.getInstance().isCrewsShown() && hasAvailableCrews();
    }

    // ---- crew type groups and the selection on the order screens ----

    /** The super group the type belongs to, or null. */
    public CrewType getGroupOf(CrewType crewType) {
        // Searches getAllCrewTypes, while findMatchingType searches getSortedTypes.
        return CrewTypeHelper.findMatchingGroup(getAllCrewTypes(), crewType);
    }

    /** The super groups listed with the type (at most the one it belongs to). */
    public List<CrewType> getSupersets(CrewType crewType) {
        List<CrewType> result = new ArrayList<>();
        CrewType group = getGroupOf(crewType);
        // Compared by identity, so a type that is itself the matched group gets an empty list.
        if (group != null && group != crewType) result.add(group);
        return result;
    }

    /** Crew type of the order being edited; 0 when there is none. */
    public int getOrderSourceId() {
        Order2 pending = OrderManager.getInstance().getPendingOrder();
        // 0 covers both no pending order and a pending order without a crew group.
        return pending != null && pending.getCrewGroup() != null ? pending.getCrewGroup() : 0;
    }

    public boolean isSpecialOrderSet() {
        CrewType current = getCurrentCrewType();
        return current != null && current.isJaldaTo();
    }

    /** The selected type is the client's default group (or the first one when it has none). */
    public boolean isDefaultCrew() {
        CrewType current = getCurrentCrewType();
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (current == null || current.getTypeId() == null) return false;
        // With the client's group filter on, only the id comparison decides; the list check below
        // is then skipped.
        if (client != null && client.isUseCrewGroupsFilter()) return current.getTypeId() == client.getDefaultCrewGroup();
        List<CrewType> types = getCrewTypesByFlag(false);
        // Without the filter, the selection has to equal the first entry of
        // getCrewTypesByFlag(false).
        return types != null && !types.isEmpty() && current.equals(types.get(0));
    }

    /** Selects the only selectable crew type, when there is exactly one. */
    public void selectSingleCrewType() {
        List<CrewType> types = getCrewTypesByFlag(false);
        // Does nothing while locked or unless exactly one type is listed.
        if (!selectionLocked && types != null && types.size() == 1) {
            selectCrewType(types.get(0));
        }
    }

    public void lockSelection() {
        selectionLocked = true;
    }

    public void unlockSelection() {
        selectionLocked = false;
    }

    public boolean isSelectionActive() {
        return selectionActive;
    }

    public void setSelectionActive(boolean active) {
        selectionActive = active;
    }

    /** Stores the current crew types with the selection, so they survive a restart. */
    public void save() {
        ClientCrewTypes state = store.getGroups();
        // Nothing is saved when the store holds no groups.
        if (state != null) {
            CrewStore.saveGroups(state);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasLoadingError() {
        return loadingError;
    }

    public void setNeedsRefresh(boolean refresh) {
        needsRefresh = refresh;
        // Turning refresh on also turns the cache off; turning it off leaves the cache setting
        // alone.
        if (refresh) {
            setCacheEnabled(false);
        }
    }

    /** Emits (previous, new) crew type ids on every change of the selected type. */
    public Observable<Pair<Integer, Integer>> observeCrewTypeCounts() {
        // hide() gives callers a plain Observable, so they cannot push values into the subject.
        return rangeObservable.hide();
    }

    public boolean isSearchActive() {
        return OrderManager.getInstance().isOrderNew();
    }

    public boolean isOfferShown() {
        return OrderManager.getInstance().isAuctionActive();
    }

    public boolean isTripActive() {
        return OrderManager.getInstance().isOrderActive();
    }

    /**
     * Changed only through setFromManualCrewChoice.
     */
    private boolean fromManualCrewChoice;

    /** The current crew type was picked by the client in the list (not preselected). */
    public boolean isFromManualCrewChoice() {
        return fromManualCrewChoice;
    }

    public void setFromManualCrewChoice(boolean manual) {
        fromManualCrewChoice = manual;
    }
}
