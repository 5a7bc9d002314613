/*
 * Static helpers that filter, group, order and select crew types held in ClientCrewTypes.
 * Visibility filters depend on three things: the active address from VirtualServiceManager (a
 * PlaceholderCity accepts every type when none is set), the current client's crew-group filter
 * from ClientInfoRepository, and the session API version. Types sharing a super-group name
 * collapse into synthetic entries with id -101, and available special types collapse into one
 * synthetic entry with id -100. Sorting compares CrewGroupProperties ordinals and then index
 * values that assignIndexes sets from list position, and it caches runtimeIndex on super-group
 * objects. The selection helpers read and change the current type held by CrewManager.
 */
package app.crew2;

import static ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType.CrewGroupProperties.BUSES;
import static ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType.CrewGroupProperties.DELIVERY;
import static ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType.CrewGroupProperties.NORMAL;
import static ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType.CrewGroupProperties.SUPER_GROUP;

import clientinfo.ClientInfoRepository;

import geo.Point2;

import crew.ClientCrewTypes;

import app.crew.CrewManager;

import city.City;
import geo.PlaceholderCity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;

import app.session.SessionManager;

import app.events.VirtualServiceManager;

public class CrewTypeHelper {

    /**
     * @return Если current или crewTypes == null, будет возвращен true. Если в списке есть тип
     * с тем же именем и id, то также вернется true, иначе false.
     */
    private static boolean containsCrewType(List<CrewType> crewTypes, CrewType current) {
        // A null list or type counts as contained, so getUniqueTypes would then skip adding the
        // entry.
        if (crewTypes == null || current == null) {
            return true;
        }
        for (CrewType item : crewTypes) {
            // A match needs both the same name and the same id. Every entry from createSuperGroup
            // carries -101, so for those entries this reduces to comparing names.
            if (item != null && item.getName().equals(current.getName()) && item.getTypeId().equals(current.getTypeId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both the client's canUseJaldaTo permission and the type's isJaldaTo flag must hold. A null
     * client or null type gives false.
     */
    private static boolean isSpecialAvailable(ClientInfo client, CrewType crewType) {
        return crewType != null && client != null &&
               client.canUseJaldaTo() && crewType.isJaldaTo();
    }

    /**
     * Only the properties, name and id are set on the new entry. Because every super-group shares
     * id -101, callers tell super-groups apart by name alone.
     */
    private static CrewType createSuperGroup(CrewType crewType) {
        CrewType result = new CrewType();
        result.setCrewGroupProperties(CrewType.CrewGroupProperties.SUPER_GROUP);
        result.setName(crewType.getSuperGroupName());
        // служебный id типа-супергруппы
        result.setTypeId(-101);
        return result;
    }

    /**
     * Из полученного от сервера списка типов экипажей отбирает те, которые нужно показать
     * пользователю в меню выбора типа экипажа.
     * В списке остаются типы, доступные по текущему адресу; для клиента с включённым фильтром
     * групп — только типы из этого фильтра. Необязательные типы остаются, только если в исходном
     * списке не больше одного типа, доступен ровно один тип или все доступные типы необязательные.
     * Доступный клиенту спецтранспорт заменяется одним общим типом спецтранспорта.
     *
     * @return отфильтрованные типы экипажей либо исходный объект, если он null или его список пуст
     */
    public static ClientCrewTypes filterVisible(ClientCrewTypes clientCrewTypes) {
        if (clientCrewTypes != null && clientCrewTypes.getCrewTypes() != null
                && !clientCrewTypes.getCrewTypes().isEmpty()) {

            // With no active address, a PlaceholderCity is used, and isAvailableFor treats it as
            // matching every type.
            City address = VirtualServiceManager.getInstance().getActiveAddress();
            if (address == null) {
                address = new PlaceholderCity();
            }
            final List<CrewType> sourceCrewTypes = clientCrewTypes.getCrewTypes();
            final List<CrewType> crewTypesToFilter = new ArrayList<>();
            final int count = sourceCrewTypes.size();
            boolean hasAvailableSpecialCrewType = false;
            // hasSingleAvailable and allOptional count every available type, special ones
            // included. Example: three source types where only a hidden type A is available at the
            // address gives hasSingleAvailable true, so A is kept despite isHide.
            boolean hasSingleAvailable = hasSingleAvailable(sourceCrewTypes, address);
            boolean allOptional = allOptional(sourceCrewTypes, address);
            boolean needShowOptional = (count <= 1 || hasSingleAvailable || allOptional);
            // The client filter branch runs only when the filter is enabled and non-empty. A null
            // or empty filter falls through to the unfiltered branch.
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            // клиент с фильтром групп экипажей
            if (clientInfo != null && clientInfo.getCrewGroupsFilter() != null
                    && clientInfo.isUseCrewGroupsFilter()
                    && !Collections.unmodifiableList(clientInfo.getCrewGroupsFilter()).isEmpty()) {
                List<Integer> groupsFilter = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
                for (int i = 0; i < count; i++) {
                    CrewType crewType = sourceCrewTypes.get(i);
                    // typeId is unboxed here and then reboxed by contains, which matches the
                    // Integer elements by value.
                    int typeId = crewType.getTypeId();
                    // Special types are never copied one by one. They only set a flag, and they
                    // are checked against address and client permission but not against
                    // groupsFilter.
                    if (!crewType.isJaldaTo()) {
                        if (!crewType.isJaldaTo() && isAvailableFor(address, crewType)
                                && (groupsFilter.contains(typeId))
                                && (!crewType.isHide() || needShowOptional)) {
                            crewTypesToFilter.add(sourceCrewTypes.get(i));
                        }
                    } else {
                        // special transport
                        if (isAvailableFor(address, crewType) &&
                                isSpecialAvailable(clientInfo, crewType)) {
                            hasAvailableSpecialCrewType = true;
                        }
                    }
                }

                // However many special types matched, one synthetic entry is appended after all
                // regular types.
                if (hasAvailableSpecialCrewType) {
                    CrewType jaldaTo = createJaldaToType();
                    if (!crewTypesToFilter.contains(jaldaTo)) {
                        crewTypesToFilter.add(jaldaTo);
                    }
                }
                // The result is a new object that keeps the source clientId and timestamp. The
                // source list is not modified.
                ClientCrewTypes filteredClientCrewTypes = new ClientCrewTypes(clientCrewTypes.getClientId(), crewTypesToFilter);
                filteredClientCrewTypes.setTimestamp(clientCrewTypes.getTimestamp());
                return filteredClientCrewTypes;
            // без фильтра групп экипажей
            } else {
                // Same pass as above without the groups filter: address availability plus the
                // optional-type rule decide regular types.
                for (int i = 0; i < count; i++) {
                    CrewType crewType = sourceCrewTypes.get(i);

                    if (!crewType.isJaldaTo()) {
                        if (isAvailableFor(address, crewType) && (!crewType.isHide() || needShowOptional)) {
                            crewTypesToFilter.add(sourceCrewTypes.get(i));
                        }
                    } else {
                        // special transport
                        if (isAvailableFor(address, crewType) &&
                                isSpecialAvailable(clientInfo, crewType)) {
                            hasAvailableSpecialCrewType = true;
                        }
                    }
                }

                if (hasAvailableSpecialCrewType) {
                    CrewType jaldaTo = createJaldaToType();
                    if (!crewTypesToFilter.contains(jaldaTo)) {
                        crewTypesToFilter.add(jaldaTo);
                    }
                }
                ClientCrewTypes filteredClientCrewTypes = new ClientCrewTypes(clientCrewTypes.getClientId(), crewTypesToFilter);
                filteredClientCrewTypes.setTimestamp(clientCrewTypes.getTimestamp());
                return filteredClientCrewTypes;
            }
        }
        // A null input, a null list or an empty list is returned as the same reference.
        return clientCrewTypes;
    }

    /**
     * Keeps only types flagged isJaldaTo that are available at the active address. When the client
     * uses a groups filter, grouppedFeaturesEnabled is true and the filter is non-empty, a type's
     * id must also appear in that filter. The result is a new ClientCrewTypes with the source
     * clientId and timestamp.
     */
    public static ClientCrewTypes filterAvailable(ClientCrewTypes crewTypes, boolean grouppedFeaturesEnabled) {
        if (crewTypes != null && crewTypes.getCrewTypes() != null && !crewTypes.getCrewTypes().isEmpty()) {

            City address = VirtualServiceManager.getInstance().getActiveAddress();
            if (address == null) {
                address = new PlaceholderCity();
            }
            final List<CrewType> sourceCrewTypes = crewTypes.getCrewTypes();
            final List<CrewType> crewTypesToFilter = new ArrayList<>();
            final int count = sourceCrewTypes.size();
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

            // клиент с фильтром групп экипажей
            if (clientInfo != null && clientInfo.isUseCrewGroupsFilter()
                    && grouppedFeaturesEnabled) {
                // A null filter becomes an empty list, which skips this branch and falls back to
                // the address-only pass below.
                final List<Integer> groupsFilter = clientInfo.getCrewGroupsFilter() != null
                        ? Collections.unmodifiableList(clientInfo.getCrewGroupsFilter())
                        : new ArrayList<Integer>();
                if (!groupsFilter.isEmpty()) {
                    for (int i = 0; i < count; i++) {
                        CrewType crewType = sourceCrewTypes.get(i);
                        int typeId = crewType.getTypeId();
                        if (crewType.isJaldaTo() &&
                                isAvailableFor(address, crewType) && groupsFilter.contains(typeId)) {
                            crewTypesToFilter.add(sourceCrewTypes.get(i));
                        }
                    }
                    ClientCrewTypes filteredTypes = new ClientCrewTypes(crewTypes.getClientId(), crewTypesToFilter);
                    filteredTypes.setTimestamp(crewTypes.getTimestamp());
                    return filteredTypes;
                }
            }
            // The list is still empty here, because the filtered branch returns before reaching
            // this point.
            for (int i = 0; i < count; i++) {
                CrewType crewType = sourceCrewTypes.get(i);
                if (crewType.isJaldaTo() && isAvailableFor(address, crewType)) {
                    crewTypesToFilter.add(sourceCrewTypes.get(i));
                }
            }

            ClientCrewTypes filteredTypes = new ClientCrewTypes(crewTypes.getClientId(), crewTypesToFilter);
            filteredTypes.setTimestamp(crewTypes.getTimestamp());
            return filteredTypes;
        }
        return crewTypes;
    }

    /**
     * Returns the first type whose id equals typeId, or null when nothing matches or the input is
     * null.
     */
    public static CrewType findById(ClientCrewTypes clientCrewTypes, int typeId) {
        if (clientCrewTypes == null) {
            return null;
        }
        for (CrewType type : clientCrewTypes.getCrewTypes()) {
            // typeId is autoboxed and compared with equals, so an id of 500 matches by value even
            // outside the small Integer cache.
            if (type.getTypeId().equals(typeId)) {
                return type;
            }
        }
        return null;
    }

    /*
     * Вернет список, в котором для каждой супергруппы будет уникальный тип (супергруппа),
     * а типы без группы будут такими же, как в исходном списке.
     * @param clientCrewTypes источник
     * @return список типов
     */
    public static List<CrewType> getUniqueTypes(ClientCrewTypes clientCrewTypes) {
        if (clientCrewTypes == null) {
            return null;
        }
        List<CrewType> sourceCrewTypes = clientCrewTypes.getCrewTypes();
        if (sourceCrewTypes == null || sourceCrewTypes.isEmpty()) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        // Null entries are dropped. Special types and types without a super-group name are copied
        // as they are.
        for (CrewType newType : sourceCrewTypes) {
            if (newType == null) {
                continue;
            }
            String newTypeSpgName = newType.getSuperGroupName();
            // если нет супергруппы, то добавляем, не проверяя.
            if (newType.isJaldaTo() ||
                    newTypeSpgName == null || newTypeSpgName.isEmpty() || !newType.isInSuperGroup()) {
                result.add(newType);
                continue;
            }
            // A new synthetic entry is built per member, and the containsCrewType check keeps only
            // the first one per name. Example: [A in "X", B, C in "X"] becomes [X, B], with X in
            // A's position.
            CrewType commonGroup = createSuperGroup(newType);
            if (!containsCrewType(result, commonGroup)) {
                result.add(commonGroup);
            }
        }
        return result;
    }

    /*
     * Вернет список типов экипажей, которые являются дочерними относительно supergroup.
     * @param clientCrewTypes источник
     * @return список типов
     */
    public static List<CrewType> getSubGroups(ClientCrewTypes clientCrewTypes, CrewType supergroup) {
        // Never returns null; every early exit returns this empty list.
        List<CrewType> result = new ArrayList<>();
        if (clientCrewTypes == null || supergroup == null) {
            return result;
        }
        if (!supergroup.isSuperGroup()) {
            return result;
        }
        List<CrewType> sourceCrewTypes = clientCrewTypes.getCrewTypes();
        if (sourceCrewTypes == null || sourceCrewTypes.isEmpty()) {
            return result;
        }
        for (CrewType newType : sourceCrewTypes) {
            if (newType != null) {
                // Children are matched when their super-group name equals the name of the given
                // entry, which is the name createSuperGroup copies in.
                if (newType.isInSuperGroup() && newType.getSuperGroupName() != null
                        && newType.getSuperGroupName().equals(supergroup.getName())) {
                    result.add(newType);
                }
            }
        }
        return result;
    }

    /**
     * Обычные экипажи и автобусы попадают в результат всегда.
     * @param includeSpecialTransport - добавить также спецтранспорт
     * @param includeDelivery - добавить также доставки
     * @return отфильтрованный список экипажей
     */
    public static List<CrewType> filterByProperties(ClientCrewTypes clientCrewTypes, boolean includeSpecialTransport, boolean includeDelivery) {
        // Returns null rather than an empty list on missing input. hasEnabledTypes treats null as
        // having no types.
        if (clientCrewTypes == null) {
            return null;
        }
        List<CrewType> sourceCrewTypes = clientCrewTypes.getCrewTypes();
        if (sourceCrewTypes == null || sourceCrewTypes.isEmpty()) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType newType : sourceCrewTypes) {
            if (newType == null) {
                continue;
            }
            // Entries with null properties fail the NORMAL, BUSES and DELIVERY checks, so they
            // pass only through includeSpecialTransport with isJaldaTo.
            CrewType.CrewGroupProperties crewGroupProperties = newType.getCrewGroupProperties();
            // NORMAL and BUSES always pass. DELIVERY passes only with includeDelivery, and special
            // transport passes only with includeSpecialTransport.
            if ((crewGroupProperties == CrewType.CrewGroupProperties.NORMAL || crewGroupProperties == CrewType.CrewGroupProperties.BUSES) ||
                    ((crewGroupProperties == CrewType.CrewGroupProperties.DELIVERY && includeDelivery) ||
                    (includeSpecialTransport && newType.isJaldaTo()))){
                result.add(newType);
            }
        }
        return result;
    }

    /**
     * @return Список обычных типов экипажа и типов из супергрупп.
     */
    public static List<CrewType> getSelectableTypes() {
        // Reads CrewManager's current state instead of a parameter. Returns null when there is no
        // state or its list is empty, and an empty list when nothing qualifies.
        ClientCrewTypes clientCrewTypes = CrewManager.getInstance().getCurrentState();
        if (clientCrewTypes == null) {
            return null;
        }
        List<CrewType> sourceCrewTypes = clientCrewTypes.getCrewTypes();
        if (sourceCrewTypes == null || sourceCrewTypes.isEmpty()) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType newType : sourceCrewTypes) {
            if (newType == null) {
                continue;
            }
            if (newType.isNormal() || newType.isInSuperGroup()) {
                result.add(newType);
            }
        }
        return result;

    }

    /**
     * @return Список типов экипажей без спецтранспорта.
     */
    public static List<CrewType> getNonSpecialTypes() {
        // Also works from CrewManager's current state and returns null on missing or empty input.
        // Null entries are dropped along with special types.
        ClientCrewTypes clientCrewTypes = CrewManager.getInstance().getCurrentState();
        if (clientCrewTypes == null) {
            return null;
        }
        List<CrewType> sourceCrewTypes = clientCrewTypes.getCrewTypes();
        if (sourceCrewTypes == null || sourceCrewTypes.isEmpty()) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType newType : sourceCrewTypes) {
            if (newType == null) {
                continue;
            }
            if (!newType.isJaldaTo()) {
                result.add(newType);
            }
        }
        return result;
    }

    /**
     * Builds a new instance on each call. Its name comes from the application's string resources.
     * Id -100 keeps it apart from the -101 super-group entries.
     */
    public static CrewType createJaldaToType() {
        CrewType specialCrewType = new CrewType();
        specialCrewType.setName(TaxophoneApplication.instance().getString(R.string.special_transport_item_item_id));
        specialCrewType.setTypeId(-100);
        specialCrewType.setJaldaTo(true);
        specialCrewType.setCrewMapIcon(7);
        specialCrewType.setCrewGroupProperties(CrewType.CrewGroupProperties.SPECIAL_TRANSPORT);
        return specialCrewType;
    }

    /**
     * Возвращает тип экипажа, который должен содержать переданный тип.
     * @param groupsList список типов экипажей
     * @param crewType тип экипажа, для которого производится поиск
     * @return Возвращает группу экипажей, по которой можно сгруппировать переданный тип экипажа.
     */
    public static CrewType findMatchingGroup(List<CrewType> groupsList, CrewType crewType) {
        // A NORMAL type with a negative id is returned as its own group, even when groupsList is
        // null or empty.
        if (crewType != null
                && crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                && crewType.getTypeId() < 0) {
            return crewType;
        }
        if (groupsList == null || groupsList.isEmpty() || crewType == null) {
            return null;
        }
        // Only types with a non-empty super-group name can match. The match is the first list
        // entry whose name equals that super-group name and that reports isSuperGroup. Example: a
        // type in "X" matches a createSuperGroup entry named "X".
        if (crewType.getSuperGroupName() != null && !crewType.getSuperGroupName().equals("")) {
            for (CrewType currentCrewGroup : groupsList) {
                if (currentCrewGroup == null) {
                    continue;
                }
                if (crewType.getSuperGroupName().equals(currentCrewGroup.getName())) {
                    if (currentCrewGroup.isSuperGroup()) {
                        return currentCrewGroup;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sorting with this comparator can write runtimeIndex on super-group entries, and null
     * elements compare as equal.
     */
    public static Comparator<CrewType> getSortComparator() {
        return (t1, t2) -> compareGroups(t1, t2);
    }

    /**
     * Для супергрупп индекс первой дочерней группы кэшируется в runtimeIndex.
     */
    private static int compareGroups(CrewType crew1, CrewType crew2) {
        // Types with different properties are ordered by enum ordinal only. Pairs that are both
        // NORMAL, both DELIVERY or both BUSES are ordered by index, for example indexes 2 and 5
        // give -1. Other same-property pairs, apart from super-groups, give 0.
        int compareResult = 0;
        if (crew1 == null || crew2 == null) {
            return compareResult;
        }
        CrewType.CrewGroupProperties properties1 = crew1.getCrewGroupProperties();
        CrewType.CrewGroupProperties properties2 = crew2.getCrewGroupProperties();

        if (properties1 == null || properties2 == null) {
            // When either properties value is null, the comparison falls back to plain index
            // order.
            return Integer.compare(crew1.getIndex(), crew2.getIndex());
        }

        // сначала по порядку свойств группы
        compareResult = Integer.compare(properties1.ordinal(), properties2.ordinal());
        // Если оба крю нормальные или доставки, сравнить по индексу.
        if ((properties1 == NORMAL && properties2 == NORMAL) ||
            (properties1 == DELIVERY && properties2 == DELIVERY)) {
            compareResult = Integer.compare(crew1.getIndex(), crew2.getIndex());
        } else if (properties1 == BUSES && properties2 == BUSES) {
            compareResult = Integer.compare(crew1.getIndex(), crew2.getIndex());
        }
        // Если оба крю — супергруппы: при уже вычисленном runtimeIndex сравниваем по нему,
        // иначе по индексам первых дочерних групп, если они есть у обеих.
        if (properties1 == SUPER_GROUP && properties2 == SUPER_GROUP) {
            // runtimeIndex ещё не вычислен
            final int setRuntimeIndexFlag = -1;
            int index1 = crew1.getRuntimeIndex();
            int index2 = crew2.getRuntimeIndex();
            // The -1 sentinel on either side forces both super-groups to be recomputed from their
            // children.
            if (index1 != setRuntimeIndexFlag && index2 != setRuntimeIndexFlag) {
                compareResult = Integer.compare(index1, index2);
            } else {
                // When either child list is empty, nothing is cached and the ordinal result, 0 for
                // two super-groups, stays.
                List<CrewType> children1 = CrewManager.getInstance().getSiblingTypes(crew1);
                List<CrewType> children2 = CrewManager.getInstance().getSiblingTypes(crew2);
                if (!children1.isEmpty() && !children2.isEmpty()) {
                    CrewType child1 = children1.get(0);
                    CrewType child2 = children2.get(0);
                    //запоминание и кэширование найденных индексов
                    crew1.setRuntimeIndex(child1.getIndex());
                    crew2.setRuntimeIndex(child2.getIndex());
                    compareResult = Integer.compare(child1.getIndex(), child2.getIndex());
                }
            }
        }
        return compareResult;
    }

    public static void assignIndexes(ClientCrewTypes clientCrewTypes) {
        if (clientCrewTypes == null) {
            return;
        }
        List<CrewType> sourceCrewTypes = clientCrewTypes.getCrewTypes();
        if (sourceCrewTypes == null || sourceCrewTypes.isEmpty()) {
            return;
        }

        // The index is the position in the list, and null entries still take up a position.
        // Example: [A, null, B] gives A 0 and B 2.
        int count = sourceCrewTypes.size();
        for (int i = 0; i < count; i++) {
            CrewType crewType = sourceCrewTypes.get(i);
            if (crewType == null) {
                continue;
            }
            // index of crew group
            crewType.setIndex(i);
        }
    }

    // true, если список пуст или все доступные типы необязательные
    private static boolean allOptional(List<CrewType> types, City address) {
        if(types == null || types.isEmpty()){
            return true;
        }
        // Null entries and types unavailable at the address are ignored, so a list where nothing
        // is available also yields true.
        for (CrewType type : types) {
            if (type != null && isAvailableFor(address, type)) {
                if (!type.isHide()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when the list is non-empty and every non-null entry reports isBuses. A
     * list holding only nulls also yields true.
     */
    public static boolean hasAnyUsable(ClientCrewTypes clientCrewTypes) {
        if (clientCrewTypes == null) {
            return false;
        }
        List<CrewType> types = clientCrewTypes.getCrewTypes();
        if (types == null || types.isEmpty()) {
            return false;
        }
        for (CrewType type : types) {
            if (type == null) {
                continue;
            }
            // The first entry that is not a bus ends the scan with false.
            if (!type.isBuses()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a type may be used at the given city. A null city or null type gives false.
     */
    private static boolean isAvailableFor(City city, CrewType crewType) {
        boolean result = false;
        if(city == null || crewType == null){
            return false;
        }
        // The placeholder address used when none is active matches every type.
        if(city instanceof PlaceholderCity){
            return true;
        }
        // For API versions before (1, 5) a single geo object id is compared, and 0 means any city.
        // Newer versions check a list, and an empty list means any city. Example: city 12 with ids
        // [3, 12] or [] is true, and with [3] it is false.
        if(SessionManager.getInstance().getApiVersion().isBefore(new Point2(1, 5))){
            result =  city.getId() == crewType.getGeoObjectId() || crewType.getGeoObjectId() == 0;
        } else {
            result = crewType.getGeoObjectIds().contains(city.getId()) || crewType.getGeoObjectIds().isEmpty();
        }
        return result;
    }

    public static boolean hasEnabledTypes(ClientCrewTypes clientCrewTypes, boolean unique) {
        List<CrewType> types;
        // In unique mode the answer is true if any non-null, non-hidden entry remains after
        // super-group collapsing. Otherwise it is true if any entry passes filterByProperties with
        // both flags, that is NORMAL, BUSES, DELIVERY or isJaldaTo.
        if (unique) {
            types = CrewTypeHelper.getUniqueTypes(clientCrewTypes);
            if (types != null) {
                for (CrewType crewType : types) {
                    if (crewType == null || crewType.isHide()) {
                        continue;
                    }
                    return true;
                }
                return false;
            } else {
                return false;
            }
        } else {
            types = CrewTypeHelper.filterByProperties(clientCrewTypes, true, true);
        }
        return !(types == null || types.isEmpty());
    }

    /**
     * Returns true only when the list is non-empty and every non-null entry reports isJaldaTo, and
     * false for null or empty input.
     */
    public static boolean hasNonSpecialTypes(ClientCrewTypes clientCrewTypes) {
        if (clientCrewTypes == null) {
            return false;
        }
        List<CrewType> types = clientCrewTypes.getCrewTypes();
        if (types == null || types.isEmpty()) {
            return false;
        }
        for (CrewType type : types) {
            if (type == null) {
                continue;
            }
            // The first entry that is not special ends the scan with false.
            if (!type.isJaldaTo()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first element is checked. It must be non-null and not hidden.
     */
    public static boolean isFirstSelectable(ClientCrewTypes clientCrewTypes) {
        if (clientCrewTypes == null) {
            return false;
        }
        List<CrewType> types = clientCrewTypes.getCrewTypes();
        if (types == null || types.isEmpty()) {
            return false;
        }
        CrewType type = types.get(0);
        if (type != null && !type.isHide()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any non-null entry reports isNormal or isInSuperGroup, and false on
     * null or empty input.
     */
    public static boolean hasSpecialTypes(ClientCrewTypes clientCrewTypes) {
        if (clientCrewTypes == null) {
            return false;
        }
        List<CrewType> types = clientCrewTypes.getCrewTypes();
        if (types == null || types.isEmpty()) {
            return false;
        }
        for (CrewType type : types) {
            if (type == null) {
                continue;
            }
            if (type.isNormal() || type.isInSuperGroup()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the selection only when nothing is selected or the current type is special.
     */
    public static void selectDefaultCrewType() {
        CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
        if(currentCrewType != null && !currentCrewType.isJaldaTo()){
            return;
        }
        ClientCrewTypes crewGroups = CrewManager.getInstance().getCurrentState();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // Without an enabled client filter the default id is 0, so a type with id 0 would then be
        // chosen.
        int defaultCrewGroupId = 0;
        if(clientInfo != null && clientInfo.isUseCrewGroupsFilter()){
            defaultCrewGroupId = clientInfo.getDefaultCrewGroup();
        }
        if (crewGroups != null) {
            List<CrewType> crewTypeList = crewGroups.getCrewTypes();
            if (crewTypeList != null && !crewTypeList.isEmpty()) {
                // вместо спецтранспорта берём первый тип, а при совпадении id — группу клиента по умолчанию
                CrewType foundMatchingGroup = CrewManager.getInstance().getCurrentCrewType();
                // The candidate is the current type, or the first list entry when the current type
                // is special, or a PlaceholderCrewType when nothing is selected. It is then
                // overridden by the first non-special type whose id equals the default. Example:
                // list [A id 3, B id 7] with default 7 selects B, and with default 9 it falls back
                // to A.
                if (foundMatchingGroup != null && foundMatchingGroup.isJaldaTo()) {
                    foundMatchingGroup = crewTypeList.get(0);
                }
                if (foundMatchingGroup == null) {
                    foundMatchingGroup = new PlaceholderCrewType();
                }
                for (CrewType type : crewTypeList) {
                    if (type == null || type.isJaldaTo()) {
                        continue;
                    }
                    if (type.getTypeId().intValue() == defaultCrewGroupId) {
                        foundMatchingGroup = type;
                        break;
                    }
                }
                CrewManager.getInstance().selectCrewType(foundMatchingGroup);
            }
        }
    }

    public static void selectJaldaTo() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null && clientInfo.canUseJaldaTo()) {
            // Nothing is selected when CrewManager returns no types for the false flag.
            List<CrewType> specialCrewTypes = CrewManager.getInstance().getCrewTypesByFlag(false);
            if (specialCrewTypes == null || specialCrewTypes.isEmpty()) {
                return;
            }
            // The order manager is activated first, then a fresh synthetic special type is
            // selected.
            OrderManager.getInstance().setActive(true);
            CrewManager.getInstance().selectCrewType(CrewTypeHelper.createJaldaToType());
        }
    }

    /**
     * Counts non-null types available at the city, special ones included. Null or empty input
     * gives false.
     */
    private static boolean hasSingleAvailable(List<CrewType> crewTypes, City city) {
        if (crewTypes == null || crewTypes.isEmpty()) {
            return false;
        }
        int availableCount = 0;
        for (CrewType crewType : crewTypes) {
            if (crewType == null) {
                continue;
            }
            if (isAvailableFor(city, crewType)) {
                availableCount++;
            }
        }
        // Exactly one available type is required. With a PlaceholderCity every type is available,
        // so this holds only when there is a single non-null entry.
        return availableCount == 1;
    }

}
