/*
 * A single process-wide store of orders keyed by id, plus the id of the selected order.
 * refreshOrders rebuilds every entry from a server response and carries the selected order's local
 * data (track, crew and client locations, crew ids, assigned crews) into its fresh copy.
 * createOrderIfMissing selects an id and inserts a placeholder when no order has it. Selection is
 * kept by id, so getSelectedOrder returns whichever order currently holds that id, or null.
 */
package app.order3;

import android.location.Location;
import android.util.LongSparseArray;

import app.address2.AddressItem;

import order.OrderManager;

import app.timezone.DriverTrack;

import order_map.GeoPosition;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

public class OrderStore {
    private static OrderStore instance;

    /**
     * LongSparseArray keeps its keys sorted, so getAllOrders and getActiveOrders list orders in
     * ascending id order.
     */
    private final LongSparseArray<Order> orders = new LongSparseArray<>();
    private Long selectedId;

    private OrderStore() {
    }

    public static OrderStore getInstance() {
        if (instance == null) {
            synchronized (OrderStore.class) {
                if (instance == null) {
                    instance = new OrderStore();
                }
            }
        }
        return instance;
    }

    public void clearSelection() {
        selectedId = null;
    }

    public Order getSelectedOrder() {
        if (selectedId == null) return null;
        return orders.get(selectedId);
    }

    public List<Order> getAllOrders() {
        List<Order> out = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            out.add(orders.valueAt(i));
        }
        return out;
    }

    public List<Order> getActiveOrders() {
        List<Order> out = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.valueAt(i);
            if (order != null && order.isTaxophoneOrder()) out.add(order);
        }
        return out;
    }

    public void removeOrder(Order order) {
        if (order == null) return;
        long orderId = order.getId();
        // The boxed selectedId is unboxed for the comparison, and removing the selected order also
        // clears the selection.
        if (selectedId != null && selectedId == orderId) selectedId = null;
        orders.remove(orderId);
    }

    /**
     * The response must be non-null because it is iterated. The selected order's local data is
     * captured first because clear drops the old object.
     */
    public void refreshOrders(List<OrderForStateResponse> response) {
        Order selectedOrder = getSelectedOrder();
        long selectedOrderId = -1;

        DriverTrack selectedTrack = null;
        Location selectedLocation = null;
        List<Integer> selectedCrewIds = null;
        GeoPosition[] selectedAssignedCrews = null;
        Location selectedClientLocation = null;

        if (selectedOrder != null) {
            selectedOrderId = getSelectedOrder().getId();
            selectedTrack = getSelectedOrder().getTrack();
            selectedLocation = getSelectedOrder().getCrewLocation();
            selectedCrewIds = getSelectedOrder().getCrewIds();
            selectedAssignedCrews = getSelectedOrder().getAssignedCrews();
            selectedClientLocation = getSelectedOrder().getClientLocation();
        }

        // Orders missing from the response disappear. selectedId is kept anyway, so
        // getSelectedOrder returns null until that id comes back.
        orders.clear();

        for (OrderForStateResponse order : response) {
            Order newOrder = new Order(order);
            if (selectedOrderId != -1 && newOrder.getId() == selectedOrderId) {
                // The previously kept track replaces the one the new order parsed from the
                // response.
                newOrder.setTrack(selectedTrack);
                newOrder.setCrewLocation(selectedLocation);
                newOrder.setClientLocation(selectedClientLocation);
                // An empty kept crew list is not copied, and the new order keeps its own empty
                // list.
                if (selectedCrewIds != null && !selectedCrewIds.isEmpty()) {
                    newOrder.setCrewIds(selectedCrewIds);
                }
                newOrder.setAssignedCrews(selectedAssignedCrews);
            }
            // The visible flag of every order, not only the selected one, comes from
            // isOrderChanged called with the old selected order, which may be null.
            newOrder.setVisible(OrderManager.getInstance().isOrderChanged(selectedOrder, newOrder));
            orders.put(newOrder.getId(), newOrder);
        }
    }

    public void addOrder(Order order) {
        orders.put(order.getId(), order);
    }

    public void createOrderIfMissing(long orderId, int clientId, List<AddressItem> routePoints) {
        // The selection is set before the lookup, so getSelectedOrder checks this id. If an order
        // already exists, it is left untouched and clientId and routePoints are ignored.
        selectedId = orderId;
        if (getSelectedOrder() == null) {
            Order newOrder = new Order();
            newOrder.setId(orderId);
            newOrder.setClientId(clientId);
            if (routePoints != null) newOrder.setRoutePoints(routePoints);
            addOrder(newOrder);
        }
    }
}
