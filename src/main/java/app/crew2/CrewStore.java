/*
 * Keeps the selected crew type for the service currently chosen in VirtualServiceManager. It reads
 * crew type lists from VtmGroupCache under that service's name and stores the chosen type id as a
 * string in PrefsStore. applyGroups is the main selection routine, and selectDefault and
 * refreshCrewType reselect around the client's default group. Whenever any of them changes the
 * selection, it goes through setCurrentCrewType, the only writer of currentCrewType, the stored
 * preference and the crewTypeChanges stream. resolveCrewType narrows a candidate by the current
 * client's crew-group filter, and OrderManager's active and order-created flags are set along the
 * way.
 */
package app.crew2;

import app.events.VirtualServiceManager;
import android.util.Pair;

import order.OrderManager;

import app.rx.schedulers.DebugLogger;

import prefs.PrefsStore;

import clientinfo.ClientInfoRepository;

import crew.ClientCrewTypes;

import data.cache.VtmGroupCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.crew.CrewManager;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;


public class CrewStore {
    /**
     * Receives a pair on every setCurrentCrewType call: the previously stored preferred id (or -1)
     * and the new type's id. Being a BehaviorSubject, it replays the latest pair to new
     * subscribers.
     */
    public io.reactivex.subjects.BehaviorSubject<Pair<Integer, Integer>> crewTypeChanges = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Receives the groups object as passed in, before filtering, from the constructor and from
     * updateGroups. clearCache emits nothing here.
     */
    public io.reactivex.subjects.BehaviorSubject<ClientCrewTypes> crewGroupChanges = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Assigned only here. It gates the loops in resolveCrewType and selectDefault that pick the
     * type whose id equals the client's default group.
     */
    private boolean matchByIndex = true;
    /**
     * When true, the preferred-id match in applyGroups also accepts hidden, bus, delivery and
     * partner types, and findLowestIndex returns the first non-null type. applyGroups clears it on
     * every exit except the early return after creating the isJaldaTo-based type.
     */
    private boolean forced;
    /**
     * The constructor's applyGroups call sets this on every path, so it is non-null afterwards
     * unless a caller passes null to setCurrentCrewType, which already fails at getTypeId.
     */
    private CrewType currentCrewType;

    /**
     * Applies whatever is cached for the selected service, after filterVisible, and replays the
     * raw cached groups only when something was cached.
     */
    public CrewStore(boolean forced) {
        this.forced = forced;
        ClientCrewTypes groups = VtmGroupCache.getInstance().getClientCrewTypes(VirtualServiceManager.getInstance().getSelectedServiceName());
        applyGroups(CrewTypeHelper.filterVisible(groups), false);
        if (groups != null) {
            crewGroupChanges.onNext(groups);
        }
    }

    /**
     * True only when the placeholder is selected while the visible groups still hold entries,
     * meaning a real type could replace it. selectDefault uses this to avoid bailing out early.
     */
    private boolean isAnyCrewAvailable() {
        CrewType current = getCurrentCrewType();
        ClientCrewTypes groups = CrewTypeHelper.filterVisible(getGroups());
        List<CrewType> available = groups != null ? groups.getCrewTypes() : new ArrayList<CrewType>();
        return current instanceof PlaceholderCrewType && !available.isEmpty();
    }

    /**
     * Second choice in applyGroups: the first non-null delivery type. It is reached only when
     * findLowestIndex finds nothing.
     */
    private CrewType findAvailable(List<CrewType> groups) {
        if (groups != null && !groups.isEmpty()) {
            for (CrewType type : groups) {
                if (type != null && type.isDelivery()) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Without forced, it picks the lowest getIndex among types that are not delivery, partner or
     * buses. The strict comparison keeps the earlier entry on ties, so indexes 3, 1, 1 select the
     * first type with index 1.
     */
    private CrewType findLowestIndex(List<CrewType> groups) {
        CrewType best = null;
        if (groups != null && !groups.isEmpty()) {
            for (CrewType type : groups) {
                if (type == null) {
                    continue;
                }
                if (forced) {
                    return type;
                }
                if (!type.isDelivery() && !type.isPartner() && !type.isBuses()) {
                    if (best == null || best.getIndex() > type.getIndex()) {
                        best = type;
                    }
                }
            }
        }
        return best;
    }

    /**
     * An empty stored string and a non-numeric one both yield -1; the parse failure is logged
     * first. The value -100 is treated specially in applyGroups.
     */
    private int getPreferredGroupType() {
        String raw = PrefsStore.getString("PreferdeCrewGroupType");
        if (raw.equalsIgnoreCase("")) {
            return -1;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException error) {
            DebugLogger.getInstance().logException(error);
            return -1;
        }
    }

    /**
     * Returns crewType unchanged when there is no client, the filter is off or the default group
     * is zero or less. It also keeps it when a filter list exists, is empty or contains the type
     * id, and relaxed is false. Otherwise it falls back, in order, to CrewManager's current type
     * if it is in the visible list, then the type whose id equals the default group, then the
     * lowest index, then the placeholder. A null candidate becomes the placeholder at once.
     */
    private CrewType resolveCrewType(CrewType crewType, boolean relaxed) {
        if (crewType == null) {
            return new PlaceholderCrewType();
        }
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return crewType;
        }
        if (!client.isUseCrewGroupsFilter()) {
            return crewType;
        }
        int defaultGroup = client.getDefaultCrewGroup();
        if (defaultGroup <= 0) {
            return crewType;
        }
        if (client.getCrewGroupsFilter() != null) {
            List<Integer> filter = Collections.unmodifiableList(client.getCrewGroupsFilter());
            // Example: filter [2, 5] and type id 5 keeps the type when relaxed is false; relaxed
            // true sends it through the fallback chain. A null filter list also falls through.
            if ((filter.isEmpty() || filter.contains(crewType.getTypeId())) && !relaxed) {
                return crewType;
            }
        }
        ClientCrewTypes groups = CrewTypeHelper.filterVisible(getGroups());
        if (groups == null) {
            return new PlaceholderCrewType();
        }
        List<CrewType> typeList = Collections.unmodifiableList(groups.getCrewTypes());
        if (typeList.isEmpty()) {
            return new PlaceholderCrewType();
        }
        CrewType current = CrewManager.getInstance().getCurrentCrewType();
        if (current != null && typeList.contains(current)) {
            return current;
        }
        if (matchByIndex) {
            for (CrewType type : typeList) {
                if (type != null && type.getTypeId().intValue() == defaultGroup) {
                    return type;
                }
            }
        }
        CrewType fallback = findMinIndex(typeList);
        return fallback != null ? fallback : new PlaceholderCrewType();
    }

    /**
     * True for a null or empty list or when every entry is null or hidden. applyGroups then keeps
     * hidden types instead of ending with nothing to choose.
     */
    private static boolean allUnavailable(List<CrewType> groups) {
        if (groups == null || groups.isEmpty()) {
            return true;
        }
        for (CrewType crew : groups) {
            if (crew != null && !crew.isHide()) {
                return false;
            }
        }
        return true;
    }

    private boolean isCurrentSpecial() {
        CrewType current = getCurrentCrewType();
        return current != null && current.isHide();
    }

    /**
     * Stores under the currently selected service name; clearCache passes null here.
     */
    public static void saveGroups(ClientCrewTypes groups) {
        VtmGroupCache.getInstance().putClientCrewTypes(groups, VirtualServiceManager.getInstance().getSelectedServiceName());
    }

    /**
     * Unlike findLowestIndex, it dereferences each entry without a null check, so the list must
     * not contain nulls. Ties keep the earlier entry.
     */
    public CrewType findMinIndex(List<CrewType> groups) {
        CrewType best = null;
        if (groups != null && !groups.isEmpty()) {
            for (CrewType type : groups) {
                if (best == null || best.getIndex() > type.getIndex()) {
                    best = type;
                }
            }
        }
        return best;
    }

    /** Forgets the stored crew types; the selection falls back to the placeholder. */
    public void clearCache() {
        // The cache is cleared before applyGroups(null) runs, which also deactivates OrderManager
        // and resets forced.
        saveGroups(null);
        applyGroups(null, false);
    }

    /**
     * The service name is looked up on each call, so switching services changes the result without
     * rebuilding this store.
     */
    public ClientCrewTypes getGroups() {
        return VtmGroupCache.getInstance().getClientCrewTypes(VirtualServiceManager.getInstance().getSelectedServiceName());
    }

    public CrewType getCurrentCrewType() {
        return currentCrewType;
    }

    /**
     * Proceeds only if a client exists and either its filter is on, or the placeholder could be
     * replaced, or the current type is hidden. The default group must also be positive, or one of
     * those last two conditions must hold. It then prefers CrewManager's current type, then the
     * default-group id, then the first entry. Example: filter off with a visible real type
     * selected means nothing changes.
     */
    public void selectDefault() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return;
        }
        if (!client.isUseCrewGroupsFilter() && !isAnyCrewAvailable() && !isCurrentSpecial()) {
            return;
        }
        int defaultGroup = client.getDefaultCrewGroup();
        if (defaultGroup <= 0 && !isAnyCrewAvailable() && !isCurrentSpecial()) {
            return;
        }
        ClientCrewTypes groups = CrewTypeHelper.filterVisible(getGroups());
        if (groups == null) {
            setCurrentCrewType(new PlaceholderCrewType());
            return;
        }
        List<CrewType> typeList = Collections.unmodifiableList(groups.getCrewTypes());
        if (typeList.isEmpty()) {
            setCurrentCrewType(new PlaceholderCrewType());
            return;
        }
        CrewType current = CrewManager.getInstance().getCurrentCrewType();
        if (current != null && typeList.contains(current)) {
            setCurrentCrewType(current);
            return;
        }
        if (matchByIndex) {
            for (CrewType type : typeList) {
                if (type != null && type.getTypeId().intValue() == defaultGroup) {
                    setCurrentCrewType(type);
                    return;
                }
            }
        }
        // Unlike resolveCrewType, this falls back to the first list entry, not the lowest index.
        setCurrentCrewType(typeList.get(0));
    }

    public void setForced(boolean force) {
        forced = force;
    }

    /**
     * A null argument is ignored entirely. Saving comes first because resolveCrewType rereads the
     * groups from the cache during applyGroups. The raw groups are emitted last, so
     * crewTypeChanges fires before crewGroupChanges.
     */
    public void updateGroups(ClientCrewTypes groups) {
        if (groups != null) {
            saveGroups(groups);
            applyGroups(CrewTypeHelper.filterVisible(groups), false);
            crewGroupChanges.onNext(groups);
        }
    }

    /**
     * The old preference is read before being overwritten, so a stored "7" followed by a type with
     * id 3 emits (7, 3). The placeholder is stored as "-1", which getPreferredGroupType also
     * returns for empty, so the next applyGroups skips the preferred-id match.
     */
    public void setCurrentCrewType(CrewType crewType) {
        int previous = getPreferredGroupType();
        if (crewType instanceof PlaceholderCrewType) {
            PrefsStore.putString("PreferdeCrewGroupType", "-1");
        } else {
            PrefsStore.putString("PreferdeCrewGroupType", String.valueOf(crewType.getTypeId()));
        }
        currentCrewType = crewType;
        crewTypeChanges.onNext(new Pair<>(previous, crewType.getTypeId()));
    }

    /**
     * Selection order: the -100 check, then the stored preferred id, then the OrderManager-active
     * shortcut, then the lowest index, the first delivery type or the placeholder. relaxed is only
     * passed on to resolveCrewType.
     */
    public void applyGroups(ClientCrewTypes groups, boolean relaxed) {
        PlaceholderCrewType placeholder = new PlaceholderCrewType();
        if (groups == null) {
            setCurrentCrewType(placeholder);
            OrderManager.getInstance().setActive(false);
            forced = false;
            return;
        }
        List<CrewType> crewTypes = groups.getCrewTypes();
        int preferred = getPreferredGroupType();
        if (crewTypes == null || crewTypes.isEmpty()) {
            setCurrentCrewType(placeholder);
            OrderManager.getInstance().setActive(false);
            forced = false;
            return;
        }
        List<CrewType> filtered;
        // Only lists with several entries are filtered. Nulls and hidden types are dropped unless
        // all are hidden, so [hidden A, visible B] becomes [B] and [hidden A, hidden B] stays
        // whole. A single entry is copied as is.
        if (crewTypes.size() > 1) {
            filtered = new ArrayList<>(crewTypes.size());
            boolean hideAll = allUnavailable(crewTypes);
            for (CrewType type : crewTypes) {
                if (type != null && (!type.isHide() || hideAll)) {
                    filtered.add(type);
                }
            }
        } else {
            filtered = new ArrayList<>(crewTypes);
        }
        // The check scans the raw groups, not the filtered ones. If the client is not allowed or
        // no isJaldaTo type exists, OrderManager is deactivated and general selection continues.
        if (preferred == -100) {
            ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
            if (client != null && client.canUseJaldaTo() && hasRestrictedType(groups)) {
                CrewType special = CrewTypeHelper.createJaldaToType();
                OrderManager.getInstance().setActive(true);
                setCurrentCrewType(special);
                return;
            }
            OrderManager.getInstance().setActive(false);
        } else if (preferred != -1) {
            for (CrewType type : filtered) {
                // The preferred id is boxed for equals. A delivery type with id 4 and preferred 4
                // is skipped unless forced.
                if (type.getTypeId().equals(preferred) &&
                        !type.isJaldaTo() &&
                        (!type.isHide() || type.isHide() && forced) &&
                        (!type.isBuses() || type.isBuses() && forced) &&
                        (!type.isDelivery() || type.isDelivery() && forced) &&
                        (!type.isPartner() || type.isPartner() && forced)) {
                    setCurrentCrewType(resolveCrewType(type, relaxed));
                    // The order-created flag follows the matched type, not the type that
                    // resolveCrewType may substitute.
                    OrderManager.getInstance().setOrderCreated(type.isDelivery());
                    forced = false;
                    return;
                }
            }
        }
        // Only the first filtered entry is considered here: it is kept if it is isJaldaTo, and
        // otherwise the placeholder is chosen.
        if (OrderManager.getInstance().isActive()) {
            if (filtered.get(0).isJaldaTo()) {
                setCurrentCrewType(resolveCrewType(filtered.get(0), relaxed));
            } else {
                setCurrentCrewType(placeholder);
            }
            forced = false;
            return;
        }
        // findLowestIndex can return an isJaldaTo type only when forced. In that case a type built
        // by CrewTypeHelper replaces it and OrderManager is activated. A delivery type from
        // findAvailable is set without going through resolveCrewType.
        CrewType selected = findLowestIndex(filtered);
        CrewType available = findAvailable(filtered);
        if (selected != null) {
            if (!selected.isJaldaTo()) {
                setCurrentCrewType(resolveCrewType(selected, relaxed));
                OrderManager.getInstance().setOrderCreated(selected.isDelivery());
            } else {
                setCurrentCrewType(CrewTypeHelper.createJaldaToType());
                OrderManager.getInstance().setActive(true);
            }
        } else if (available != null) {
            setCurrentCrewType(available);
        } else {
            setCurrentCrewType(placeholder);
        }
        forced = false;
    }

    /**
     * Acts only when the client's filter is on, the current type is not in the filter list and the
     * default group is positive. current must be non-null. After a change, the client is
     * republished on the client subject. A selection with id -100 is kept while the client may use
     * it and some isJaldaTo type exists. If no type has the default id, nothing changes and
     * nothing is emitted.
     */
    public void refreshCrewType() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return;
        }
        if (!client.isUseCrewGroupsFilter()) {
            return;
        }
        CrewType current = getCurrentCrewType();
        if (client.getCrewGroupsFilter() != null && Collections.unmodifiableList(client.getCrewGroupsFilter()).contains(current.getTypeId())) {
            return;
        }
        int defaultGroup = client.getDefaultCrewGroup();
        if (defaultGroup <= 0) {
            return;
        }
        ClientCrewTypes groups = CrewTypeHelper.filterVisible(getGroups());
        if (groups == null) {
            setCurrentCrewType(new PlaceholderCrewType());
            ClientInfoRepository.getInstance().getClientSubject().onNext(client);
            return;
        }
        List<CrewType> typeList = Collections.unmodifiableList(groups.getCrewTypes());
        if (typeList.isEmpty()) {
            setCurrentCrewType(new PlaceholderCrewType());
            ClientInfoRepository.getInstance().getClientSubject().onNext(client);
            return;
        }
        if (current.getTypeId().intValue() == -100 && client.canUseJaldaTo()) {
            for (CrewType type : typeList) {
                if (type != null && type.isJaldaTo()) {
                    return;
                }
            }
        }
        for (CrewType type : typeList) {
            if (type != null && type.getTypeId().intValue() == defaultGroup) {
                setCurrentCrewType(type);
                ClientInfoRepository.getInstance().getClientSubject().onNext(client);
                return;
            }
        }
    }

    /**
     * Works on the raw list, so a hidden isJaldaTo type still counts.
     */
    private boolean hasRestrictedType(ClientCrewTypes groups) {
        if (groups == null) {
            return false;
        }
        List<CrewType> types = groups.getCrewTypes();
        if (types == null || types.isEmpty()) {
            return false;
        }
        for (CrewType type : types) {
            if (type != null && type.isJaldaTo()) {
                return true;
            }
        }
        return false;
    }
}
