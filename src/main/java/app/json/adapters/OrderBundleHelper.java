/*
 * Static helpers for order bundles that read shared singleton state from OrderManager,
 * TimeManager, CrewManager and ClientInfoRepository. One path builds the bundle check request: the
 * current service, draft, points, time zone and crew slots are assembled, serialized with Gson and
 * reparsed into the JsonObject that JaldaToApi sends. The other helpers compare a check result
 * with the draft, reset changed requirement values, and keep the map from each OrderBundle to its
 * sub-orders in step with server data. Those map helpers add, drop and update bundles, replace one
 * bundle's orders, and choose which copy of a sub-order to show.
 */
package app.json.adapters;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import order.OrderManager;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.crew.CrewManager;
import app.order3.OrderDraft;
import app.rx.schedulers.DebugLogger;
import app.time.TimeManager;
import app.util.DateUtils2;

import clientinfo.ClientInfoRepository;

import app.timezone.DriverTrack;

import app.crew5.AssignedCrew;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewTimeRange;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleCheck;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

public class OrderBundleHelper {
    /**
     * Each required input is checked in turn, and any absence throws the same
     * IllegalStateException, so the message does not say which one was missing. Client id and
     * requirements are optional and may be sent as null. Duration uses the service's own value
     * unless it is 0; for example, duration 0 with default 120 sends 120. buildTimeIntervals can
     * also throw when the zone is missing.
     */
    static JsonObject buildRequestJson() throws IllegalStateException {
        final WorkType orderService = OrderManager.getInstance().getService();
        if (orderService == null) {
            throw new IllegalStateException("required parameter not exists");
        }
        final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            throw new IllegalStateException("required parameter not exists");
        }
        final java.util.Date scheduledDate = orderDraft.getScheduledDate();
        if (scheduledDate == null) {
            throw new IllegalStateException("required parameter not exists");
        }
        final List<AddressBeforeCreating> points = orderDraft.getPoints();
        if (points == null || points.isEmpty()) {
            throw new IllegalStateException("required parameter not exists");
        }
        final DriverTrack zone = TimeManager.getInstance().createZone();
        if (zone == null) {
            throw new IllegalStateException("required parameter not exists");
        }
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        final Integer clientId = clientInfo != null
                ? clientInfo.getClientId()
                : null;
        CarsForOrderBundleRequest request = new CarsForOrderBundleRequest(
                /* ID типа работ */
                orderService.getTypeId(),
                /* дата и время (с учётом временной зоны) отправки заказа */
                DateUtils2.formatDateTime(scheduledDate, zone),
                /* длительность заказа (если не задана, то нормальная длительность заказа) */
                orderService.getDuration() != 0
                        ? orderService.getDuration()
                        : orderService.getDefaultDuration(),
                wrapOrders(points),
                buildTimeIntervals(),
                clientId,
                getRequirements()
        );
        // Gson writes the request with default settings, and the text is then reparsed into a
        // tree. A parse failure is logged and reported as the same IllegalStateException as a
        // missing input.
        final String jsonString = new Gson().toJson(request);
        try {
            return (JsonObject) new JsonParser().parse(jsonString);
        } catch (JsonParseException ex) {
            DebugLogger.getInstance().logException(ex);
            throw new IllegalStateException("required parameter not exists");
        }
    }

    /**
     * Searches only the crew types that CrewManager returns for flag false, and the first type
     * with a matching id wins. An id of 0 or below, a null list, or no match gives null. Null
     * entries are skipped.
     */
    public static CrewType findCrewType(int crewTypeId) {
        if (crewTypeId <= 0) {
            return null;
        }
        final List<CrewType> byFlag = CrewManager.getInstance().getCrewTypesByFlag(false);
        if (byFlag == null) {
            return null;
        }
        for (CrewType crewType : byFlag) {
            if (crewType == null) {
                continue;
            }
            if (crewType.getTypeId() == crewTypeId) {
                return crewType;
            }
        }
        return null;
    }

    /**
     * Mirrors OrderBundleApi.getRequirements: it returns the current service's requirements, or
     * null when no service is selected.
     */
    private static List<Requirement> getRequirements() {
        final WorkType orderService = OrderManager.getInstance().getService();
        return orderService != null
                ? orderService.getRequirements()
                : null;
    }

    /**
     * Returns null when there is no stored check or OrderManager is not ready. Returns an empty
     * list when the check has no groups. These two outcomes reach the request differently. The
     * zone is fetched only after groups are known to exist, so a missing zone throws only when
     * there is at least one slot.
     */
    private static List<CrewTimeRange> buildTimeIntervals() {
        List<CrewTimeRange> result = new ArrayList<>();
        final OrderManager orderManager = OrderManager.getInstance();
        final OrderBundleCheck currentOrder = orderManager.getBundleCheck();
        if (currentOrder == null || !orderManager.isReady()) {
            return null;
        }
        final List<CrewSlot> groups = currentOrder.getGroups();
        if (groups.isEmpty()) {
            return new ArrayList<>();
        }
        final DriverTrack zone = TimeManager.getInstance().createZone();
        if (zone == null) {
            throw new IllegalStateException("required parameter not exists");
        }
        // Each slot with a crew type becomes one range, with start and finish formatted in the
        // current zone. A missing start or finish stays null rather than dropping the slot, while
        // null slots and slots without a crew type are skipped entirely.
        for (CrewSlot group : groups) {
            if (group == null || group.crewType == null) {
                continue;
            }
            final Date startTime = group.startTime;
            String startFormatted = null;
            if (startTime != null) {
                startFormatted = DateUtils2.formatDateTime(startTime, zone);
            }
            final Date finishTime = group.finishTime;
            String finishFormatted = null;
            if (finishTime != null) {
                finishFormatted = DateUtils2.formatDateTime(finishTime, zone);
            }
            result.add(new CrewTimeRange(
                    /* тип экипажа */
                    group.crewType.getTypeId(),
                    startFormatted,
                    finishFormatted));
        }

        return result;
    }

    /**
     * Reports true when the check result disagrees with the draft. That is the case when a nonzero
     * returned duration differs from the effective service duration, or when the returned start
     * time differs from the draft's scheduled time once both are cut to the minute. Any null
     * argument gives false. Example: a draft at 10:15:42 and an API start at 10:15:05 both become
     * 10:15:00, so there is no change. An API duration of 0 is never compared.
     */
    public static boolean hasChanges(final OrderBundleCheck result,
                                     final OrderDraft orderDraft,
                                     final WorkType service) {
        boolean result1 = false;
        if (result == null || orderDraft == null || service == null) {
            return result1;
        }
        final Calendar draftTime = Calendar.getInstance();
        draftTime.setTime(orderDraft.getScheduledDate());
        draftTime.set(Calendar.SECOND, 0);
        draftTime.set(Calendar.MILLISECOND, 0);
        final int duration = service.getDuration() != 0
                ? service.getDuration()
                : service.getDefaultDuration();
        Calendar apiTime = null;
        if (result.getStartTime() != null) {
            apiTime = DateUtils2.toCalendar(result.getStartTime());
        }
        if (apiTime != null) {
            apiTime.set(Calendar.SECOND, 0);
            apiTime.set(Calendar.MILLISECOND, 0);
        }
        if ((result.getDuration() != 0 && duration != result.getDuration())
                || (apiTime != null && !apiTime.equals(draftTime))) {
            result1 = true;
        }
        return result1;
    }

    /**
     * Restores each changed requirement value to its default across the given work types,
     * modifying those objects in place. Unchanged values are left alone, as are null types, null
     * or empty requirement lists, null requirements and null values.
     */
    public static void resetRequirementValues(final List<WorkType> orderBundleTypes) {
        if (orderBundleTypes == null || orderBundleTypes.isEmpty()) {
            return;
        }
        for (WorkType costTable : orderBundleTypes) {
            if (costTable == null) {
                continue;
            }
            final List<Requirement> requirements = costTable.getRequirements();
            if (requirements == null || requirements.isEmpty()) {
                continue;
            }
            for (Requirement requirement : requirements) {
                if (requirement == null) {
                    continue;
                }
                final Requirement.Value value = requirement.getValue();
                if (value == null || !value.isValueChanged()) {
                    continue;
                }
                value.setCurrentValue(value.getDefaultValue());
            }
        }
    }

    /**
     * Поиск заявки по ID
     *
     * @param id   - запрашиваемый ID заявки
     * @param data - коллекция заявок
     * @return OrderBundle or null
     */
    public static OrderBundle findBundleById(long id, Map<OrderBundle, List<JaldaToOrder>> data) {
        if (data == null) {
            return null;
        }
        // An id of 0 or below never matches. Otherwise a linear scan over the keys returns the
        // first bundle with that id.
        if (id > 0) {
            final Set<OrderBundle> bundles = data.keySet();
            if (!bundles.isEmpty()) {
                for (OrderBundle bundle : bundles) {
                    if (bundle == null) {
                        continue;
                    }
                    if (bundle.getId() == id) {
                        return bundle;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each point is wrapped with the flag true. Its only caller, buildRequestJson, has already
     * rejected a null or empty list.
     */
    private static List<AddressItem> wrapOrders(List<AddressBeforeCreating> points) {
        final List<AddressItem> addresses = new ArrayList<>();
        for (AddressBeforeCreating point : points) {
            addresses.add(new AddressItem(point, true));
        }
        return addresses;
    }

    /**
     * Метод обновления списка заказов заявки
     *
     * @param info       информация об отдельных частях заявки
     * @param orders     хранилище с доступными заявками для обновления
     * @param orderId    заявка для обновления
     * @return список доступных заявок
     */
    public static ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> updateBundleOrders(
            final List<JaldaToOrder> info,
            final ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> orders, long orderId) {
        if (orders == null || orders.isEmpty()) {
            return orders;
        }
        // The target is the first key whose id equals orderId. If none matches, the map is
        // returned unchanged.
        OrderBundle targetBundle = null;
        final Set<OrderBundle> bundleKeys = orders.keySet();
        for (OrderBundle bundle : bundleKeys) {
            if (bundle.getId() == orderId) {
                targetBundle = bundle;
                break;
            }
        }
        if (targetBundle != null) {
            if (info != null && !info.isEmpty()) {
                // Before the replacement, crew data from OrderManager's current bundle items is
                // copied into the incoming info by position. At index i, when both orders carry
                // the same order id, the crew id is copied if the crew group ids match, and the
                // route is copied if the route ids match. Example: local item 3 and info item 3
                // both have order 88 and crew group 5, so info item 3 takes the local crew id.
                // When info is shorter than bundleItems, the extra indices throw and are
                // swallowed.
                final List<JaldaToOrder> bundleItems = OrderManager.getInstance().getBundleItems();
                final int length = bundleItems.size();
                for (int index = 0; index < length; index++) {
                    try {
                        final JaldaToOrder subOrder = bundleItems.get(index);
                        final JaldaToOrder infoItem = info.get(index);
                        if (subOrder != null
                                && infoItem != null
                                && subOrder.getOrderId() == infoItem.getOrderId()) {
                            final AssignedCrew subOrderCrewInfo = subOrder.getCrewInfo();
                            final AssignedCrew infoItemCrewInfo = infoItem.getCrewInfo();
                            if (subOrderCrewInfo == null || infoItemCrewInfo == null) {
                                continue;
                            }
                            if (subOrderCrewInfo.getCrewGroupId() == infoItemCrewInfo.getCrewGroupId()) {
                                infoItemCrewInfo.setCrewId(subOrderCrewInfo.getCrewId());
                            }
                            if (subOrderCrewInfo.getRouteId() == infoItemCrewInfo.getRouteId()) {
                                infoItemCrewInfo.setRoute(subOrderCrewInfo.getRoute());
                            }
                        }
                    } catch (IndexOutOfBoundsException | NullPointerException ignore) {
                        // we just don't want those errors to crash the process
                    }
                }
            }
            // The found bundle's orders are replaced with info, or with an empty list when info is
            // null. The map is changed in place and then returned.
            orders.put(targetBundle, info != null ? info : new ArrayList<JaldaToOrder>());
        }

        return orders;
    }

    /**
     * Метод объединения списка заявок
     *
     * @param resultBundles     - список заявок, полученный с сервера
     * @param bundleWithOrdersSet - список отображаемых заявок
     */
    public static ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> mergeBundles(
            final List<OrderBundle> resultBundles,
            final ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> bundleWithOrdersSet) {
        // A non-empty server list is merged into a copy of the map. The passed map therefore keeps
        // its keys, and the copy is returned. Bundles are matched through OrderBundle's equals and
        // hashCode, both for map lookups and for contains on the list.
        if (resultBundles != null && !resultBundles.isEmpty()) {
            ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> mergeSet = new ConcurrentHashMap<>(bundleWithOrdersSet);
            for (OrderBundle bundle : resultBundles) {
                if (bundle == null) {
                    continue;
                }
                // A bundle new to the map enters with an empty order list. A bundle already
                // present keeps its stored orders and its original key object.
                final List<JaldaToOrder> jaldaToOrders = mergeSet.get(bundle);
                if (jaldaToOrders == null) {
                    mergeSet.put(bundle, new ArrayList<>());
                }
            }
            // Keys missing from the server list are dropped. Removing while iterating is allowed
            // here because ConcurrentHashMap key-set iterators do not throw
            // ConcurrentModificationException.
            final Set<OrderBundle> bundleKeySet = mergeSet.keySet();
            for (OrderBundle bundle : bundleKeySet) {
                if (bundle == null) {
                    continue;
                }
                if (!resultBundles.contains(bundle)) {
                    mergeSet.remove(bundle);
                }
            }
            // Each old key that equals a server bundle is updated in place with that bundle's
            // state, duration, start time, addresses, work type id and requirements. These key
            // objects are shared with the returned copy, so both maps see the new values.
            final List<OrderBundle> keys = new ArrayList<>(bundleWithOrdersSet.keySet());
            for (OrderBundle bundle : keys) {
                for (OrderBundle newBundle : resultBundles) {
                    if (bundle != null && bundle.equals(newBundle)) {
                        bundle.setState(newBundle.getState());
                        bundle.setDuration(newBundle.getDuration());
                        bundle.setStartTime(newBundle.getStartTime());
                        bundle.setAddresses(newBundle.getAddresses());
                        bundle.setWorkTypeId(newBundle.getWorkTypeId());
                        bundle.setRequirements(newBundle.getRequirements());
                        break;
                    }
                }
            }
            return mergeSet;
        } else {
            // An empty or null server list clears the passed map itself and returns it, instead of
            // a copy.
            bundleWithOrdersSet.clear();
            return bundleWithOrdersSet;
        }
    }

    /**
     * Поиск заявки с одинаковым полем orderId
     *
     * @param data          коллекция с которой происходит поиск
     * @param currentBundle заявка, в которой ищем нужную часть
     * @param freightOrder  часть заявки для поиска
     * @return JaldaToOrder
     */
    public static JaldaToOrder findMatchingOrder(
            final Map<OrderBundle, List<JaldaToOrder>> data,
            final OrderBundle currentBundle,
            final JaldaToOrder freightOrder) {
        if (data == null || data.isEmpty()) {
            // если в хранилище заявок отсутствуют данные, то нужно отобразить то, что получено с сервера
            return freightOrder;
        }
        if (currentBundle == null) {
            // заявка не выбрана, просто показываем полученное с сервера
            return freightOrder;
        }
        final List<JaldaToOrder> freight = data.get(currentBundle);
        if (freight == null || freight.isEmpty()) {
            // если нет данных по заявке, просто не отображаем ее
            return null;
        }
        // Among the selected bundle's stored orders, the first one with the same order id is
        // returned in place of the server copy, so the locally held object is shown when ids
        // match.
        if (freightOrder != null) {
            final List<JaldaToOrder> jaldaToOrders = data.get(currentBundle);
            if (jaldaToOrders != null) {
                for (JaldaToOrder order : jaldaToOrders) {
                    if (order.getOrderId() == freightOrder.getOrderId()) {
                        return order;
                    }
                }
            }
        }
        // если не найден заказ с orderId из полученного с сервера, то отображаем что пришло с сервера
        return freightOrder;
    }

}
