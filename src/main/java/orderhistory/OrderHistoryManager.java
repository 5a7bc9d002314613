/*
 * Coordinates the client's completed-order history through a lazily created singleton. loadHistory
 * serves the in-memory cached list when it has items. Otherwise it fetches from the history API
 * using the current token, selected service and configured limit, then sorts the result by finish
 * time and saves it to the cache. applyOrderDetails copies a fetched order state onto a history
 * item, and most other methods forward to the cache, the date formatter or the restore helper. The
 * selected order and current location are shared mutable fields that clearHistory resets along
 * with the memory cache.
 */
package orderhistory;

import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.events.VirtualServiceManager;
import order.OrderManager;
import app.order3.Order;
import app.order4.TripSummary;
import app.orderhistory.OrderFormatter;
import app.orderhistory.OrderHistoryApi;
import app.orderhistory.OrderHistorySettings;
import app.orderhistory.OrderRestoreHelper;
import app.rx.schedulers.DebugLogger;
import app.util.DateUtils2;

import auth.AuthManager;

import app.crew5.AssignedCrew;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import orderhistory2.OrderHistoryCache;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.PaymentOptions2;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

public class OrderHistoryManager {

    private static volatile OrderHistoryManager instance;
    /**
     * Supplies the fetch limit and the flag returned by isHistoryLoaded.
     */
    private final OrderHistorySettings historyRepository = new OrderHistorySettings();
    /**
     * Helps parse date.
     */
    private final OrderFormatter dateFormatter = new OrderFormatter();

    /**
     * Order history cache wrapper.
     */
    private OrderHistoryCache historyCache = new OrderHistoryCache();

    /**
     * Target of the mark and update methods and source of the isOrder status queries.
     */
    private final OrderRestoreHelper orderTrackState = new OrderRestoreHelper();
    private Location currentLocation;
    private OrdersHistoryItem selectedOrder;

    private OrderHistoryManager() {
    }

    /**
     * Declared to throw so it can run inside Completable.fromAction, which turns any failure into
     * an onError signal.
     */
    private static void deleteOrderRequest(String token, OrdersHistoryItem item) throws Exception {

        OrderHistoryApi.deleteOrderFromHistory(token, item);
    }

    private static List fetchHistory(String token, boolean hasCrew, String serviceName, int limit) throws Exception {
        return OrderHistoryApi.fetchOrdersHistory(
                token, hasCrew, serviceName, limit
        );
    }

    /**
     * Sorts the list in place and caches that same instance, so the cache and the emitted value
     * share one list and one ordering.
     */
    private List prepareHistory(List historyItems) throws Exception {
        sortHistory(historyItems);
        historyCache.saveHistory(historyItems);
        return historyItems;
    }

    /**
     * Empty input formats the current time; otherwise the parsed timestamp is rewritten as
     * fourteen digits, from year to seconds, with no separators. A new SimpleDateFormat per call
     * avoids sharing that non-thread-safe class, and Locale.US keeps the digits ASCII.
     */
    private String formatTimestamp(String timestamp) {
        Date formatDate = new Date();
        if (!TextUtils.isEmpty(timestamp)) {
            formatDate = DateUtils2.parseCalendar(timestamp).getTime();
        }

        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return fmt.format(formatDate);
    }

    public static OrderHistoryManager getInstance() {
        if (instance == null) {
            synchronized (OrderHistoryManager.class) {
                if (instance == null) {
                    instance = new OrderHistoryManager();
                }
            }
        }
        return instance;
    }

    private int getOrdersCount() {
        return historyRepository.getOrdersCount();
    }

    public Date parseDate(String dateString) {
        return dateFormatter.parseDate(dateString);
    }

    public String formatDate(Date date) {
        return dateFormatter.formatDateTime(date);
    }

    /**
     * True when the cache's saved items contain the given order.
     */
    public boolean isOrderFinished(AssignedCrew order) {
        return historyCache.containsItem(order, historyCache.getSavedItems());
    }

    public boolean isHistoryLoaded() {
        return historyRepository.isOrderIdVisible();
    }

    /**
     * Load order history, from the cache when it is not empty.
     *
     * @return order history list Single.
     */
    public Single<List<OrdersHistoryItem>> loadHistory() {
        // получаем кэш историю заказов
        List<OrdersHistoryItem> cachedHistory = historyCache.getHistory();

        // An empty cached list counts as absent, so an account with no history goes to the network
        // on every call.
        if (cachedHistory != null && !cachedHistory.isEmpty()) {
            // если существует и не пуст, возвращаем его
            return Single.just(cachedHistory);
        }

        // These values are read when loadHistory is called, not when the Single is subscribed.
        // hasCrew is true only while no order is reserved.
        final String token = AuthManager.getInstance().getAccessToken();
        final String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
        final int limit = getOrdersCount();
        final boolean hasCrew = !OrderManager.getInstance().isOrderReserved();
        // Nothing is fetched until subscription, and no scheduler is set here, so the blocking
        // fetch runs on whichever thread subscribes.
        return Single
                // получаем список завершенных заказов
                .fromCallable(() -> fetchHistory(token, hasCrew, serviceName, limit))
                //  сортируем его по дате и сохраняем в кэш
                .map(this::prepareHistory);
    }

    /**
     * Only the memory cache is cleared; files on disk are handled by clearCache and
     * getCancelOperation.
     */
    public void clearHistory() {
        historyCache.clearMemoryCache();
        selectedOrder = null;
        currentLocation = null;
    }

    public void removeOrderFromCache(AssignedCrew order) {
        historyCache.addItem(order);
    }

    public void removeCachedItem(Object item) {
        historyCache.removeItem(item);
    }

    public Single<Boolean> deleteCachedItem(Object item) {
        return historyCache.deleteItem(item);
    }

    public String saveOrderImage(Bitmap bitmap, OrdersHistoryItem item, int photoNumber) {
        return historyCache.savePhoto(bitmap, item, photoNumber);
    }

    public void updateOrderStatus(OrdersHistoryItem item, boolean sameDirection) {
        orderTrackState.restoreAddresses(item, sameDirection);
    }

    public void markOrderRated(OrdersHistoryItem item) {
        orderTrackState.restorePaymentOptions(item);
    }

    public void markOrderCancelled(OrdersHistoryItem item) {
        orderTrackState.restoreClientInfo(item);
    }

    public void markOrderCompleted(OrdersHistoryItem item) {
        orderTrackState.restoreCrewType(item);
    }

    public void setSelectedOrder(OrdersHistoryItem item) {
        selectedOrder = item;
    }

    public void markOrderArchived(OrdersHistoryItem item) {
        orderTrackState.restoreAddressFromTitle(item);
    }

    public void saveHistoryList(List<OrdersHistoryItem> cache) {
        historyCache.saveHistory(cache);
    }

    public void markOrderPaid(OrdersHistoryItem item) {
        orderTrackState.restorePaymentMethod(item);
    }

    public void markOrderUpdated(OrdersHistoryItem item) {
        orderTrackState.restoreRequirements(item);
    }

    public void setCurrentLocation(Location mLastLocation) {
        currentLocation = mLastLocation;
    }

    /**
     * Does nothing for null or empty lists; otherwise sorts in place with the formatter's
     * finish-time comparator, so callers see the change in their own list.
     */
    public void sortHistory(List<OrdersHistoryItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        Collections.sort(list, dateFormatter.finishTimeComparator());
    }

    /**
     * Returns an empty response without touching activeOrder when orderData is null; otherwise
     * activeOrder must be non-null. The item is marked as loaded and given a freshly built details
     * object, which replaces any earlier one.
     */
    public Single<OrderForStateResponse> applyOrderDetails(OrderForStateResponse orderData, OrdersHistoryItem activeOrder) {
        if (orderData == null) {
            return Single.just(new OrderForStateResponse());
        }
        activeOrder.setDetailsLoaded(true);
        HistoryItemDetails details = new HistoryItemDetails();

        List<AddressItem> addresses = orderData.getAddresses();
        // An empty or missing address list leaves the item's current addresses in place.
        if (addresses != null && !addresses.isEmpty()) {
            activeOrder.setAddresses(addresses);
        }

        AssignedCrew crewOrder = new AssignedCrew(orderData.getCrewInfo());
        details.setParkId(crewOrder.getParkId());
        details.setCrewId(crewOrder.getCrewId());
        details.setNotes(crewOrder.getNotes());
        details.setCancelReason(crewOrder.getCancelReason());
        details.setFiscalOperations(orderData.getFiscalOperations());
        // Feedback and requirements are set only when present; otherwise the new details keep
        // their defaults.
        if (orderData.getFeedback() != null) {
            details.setFeedback(orderData.getFeedback());
        }
        if (orderData.getAttributeValues() != null &&
                !orderData.getAttributeValues().isEmpty()) {
            details.setRequirements(orderData.getAttributeValues());
        }

        details.setCrewTypeId(orderData.getCrewGroup());
        details.setRating(orderData.getClientId());
        details.setClientPhone(orderData.getAbortReason());
        details.setComment(orderData.getCrewInfo() != null ? orderData.getCrewInfo().getDriverPhone() : null);

        // Payment options are built only when a bill exists; the pay system is null when there is
        // no auto payment.
        TripSummary bill = orderData.getBill();
        if (bill != null) {
            details.setPaymentOptions(
                    new PaymentOptions2(bill.getSum(), bill.getCashSum(), bill.getCashlessSum(),
                            bill.getBonusSum(), bill.getBankCardSum(), bill.getTripTime(),
                            bill.getTripDistance(), orderData.getAutoPayment() != null ? orderData.getAutoPayment().getPaySystem() : null, bill.isClientUseBonus()));
        }

        if (!TextUtils.isEmpty(orderData.getClientName())) {
            details.setClientName(orderData.getClientName());
        }
        if (!TextUtils.isEmpty(orderData.getClientType())) {
            details.setEmployeeName(orderData.getClientType());
        }

        activeOrder.setHistoryItemDetails(details);

        // Whenever a bill is present and its sum differs from the item's total, the item's total
        // is set to the bill's sum.
        if (bill != null && activeOrder.getTotalSum() != bill.getSum()) {
            activeOrder.setTotalSum(bill.getSum());
        }
        // The ISO 8601 finish time is stored in the compact form that formatTimestamp produces.
        if (!TextUtils.isEmpty(orderData.getFinishTimeIso8601())) {
            activeOrder.setFinishTime(formatTimestamp(orderData.getFinishTimeIso8601()));
        }
        if (orderData.getRoutePoints() != null) {
            activeOrder.setOrderTrack(orderData.getRoutePoints());
        }

        return Single.just(orderData);
    }

    public void saveItem(Object item) {
        historyCache.saveItem(item);
    }

    public boolean isOrderPending() {
        return orderTrackState.isCrewChangeAllowed();
    }

    public boolean isOrderActive() {
        return orderTrackState.hasSpecialCrew();
    }

    public boolean isOrderCancelled() {
        return orderTrackState.isCashlessAllowed();
    }

    public boolean isOrderRated() {
        return orderTrackState.isPaymentEnabled();
    }

    /**
     * Deferred: the cache files are cleared only when the Completable is subscribed.
     */
    public Completable getCancelOperation() {
        return Completable.fromAction(historyCache::clearFiles);
    }

    public void clearCache() {
        historyCache.clearDiskCache();
    }

    /**
     * Only items with a positive order id are sent to the server, with the token read at call
     * time. Anything else is logged and gets a Completable that completes at once without a
     * request.
     */
    public Completable deleteOrderFromHistory(OrdersHistoryItem item) {
        if (item != null && item.getOrderId() > 0) {
            String token = AuthManager.getInstance().getAccessToken();
            return Completable.fromAction(() -> deleteOrderRequest(token, item));
        }
        DebugLogger.getInstance().debugTagged(OrderHistoryManager.class, "Не удалось удалить заказ из истории, так как его нет");
        return Observable.empty().ignoreElements();
    }

    /**
     * Replaces the cache object and drops the old one; this code touches no files.
     */
    public void resetCache() {
        historyCache = new OrderHistoryCache();
    }

    public Single<OrderForStateResponse> fetchOrderState(OrdersHistoryItem item) {
        return historyCache.getOrderState(item);
    }

    /**
     * Returns null for non-positive ids or when there are no saved items. Otherwise a linear scan
     * returns the first non-null order that matches both ids.
     */
    public AssignedCrew findOrder(int parkId, int crewId) {
        List<AssignedCrew> orders = historyCache.getSavedItems();

        if (orders == null || orders.isEmpty() || parkId <= 0 || crewId <= 0) {
            return null;
        }

        for (AssignedCrew order : orders) {
            if (order != null && order.getParkId() == parkId && order.getCrewId() == crewId) {
                return order;
            }
        }

        return null;
    }

    public AssignedCrew findCachedOrder(AssignedCrew order) {
        return historyCache.loadItem(order);
    }

    public OrdersHistoryItem getSelectedOrder() {
        return selectedOrder;
    }

    public AddressBeforeCreating getOrderStatusInfo(AddressItem address) {
        return orderTrackState.parseAddress(address);
    }

    public String getStatusText(int status) {
        return orderTrackState.getCrewTypeName(status);
    }

    public String getFormattedDate(Order paidOrder) {
        return dateFormatter.formatOrderNumber(paidOrder);
    }

    public String getOrderLabel(OrdersHistoryItem item) {
        return dateFormatter.formatItemNumber(item);
    }

    /**
     * May be null or empty; unlike loadHistory, this never fetches.
     */
    public List<OrdersHistoryItem> getOrderList() {
        return historyCache.getHistory();
    }

    public String getItemState(OrdersHistoryItem item, int type) {
        return historyCache.getPhotoPath(item, type);
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }
}
