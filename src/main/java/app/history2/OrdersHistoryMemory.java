/*
 * Holds order history items and cached crews in two in-memory lists, which callers read and modify
 * through the returned list references.
 */
package app.history2;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.crew5.AssignedCrew;

public class OrdersHistoryMemory {
    private List<OrdersHistoryItem> historyItems = new ArrayList<>();
    private List<AssignedCrew> cachedOrders = new ArrayList<>();

    public List<AssignedCrew> getCachedOrders() {
        // Returns the live list, so additions made by callers are what clear and removeItem later
        // act on.
        return cachedOrders;
    }

    public List<OrdersHistoryItem> getHistoryItems() {
        return historyItems;
    }

    /**
     * Stores the reference as given; a null list is tolerated by clear and removeItem.
     */
    public void setHistoryItems(List<OrdersHistoryItem> items) {
        historyItems = items;
    }

    public void clear() {
        if (historyItems != null) {
            historyItems.clear();
        }
        if (cachedOrders != null) {
            cachedOrders.clear();
        }
    }

    /**
     * Removal uses the element's equals and drops only the first match; objects of any other type
     * are ignored.
     */
    public void removeItem(Object item) {
        if (item instanceof OrdersHistoryItem) {
            OrdersHistoryItem historyItem = ((OrdersHistoryItem) item);
            if (historyItems == null || historyItems.isEmpty()) return;
            historyItems.remove(historyItem);
        } else if (item instanceof AssignedCrew) {
            AssignedCrew crew = ((AssignedCrew) item);
            if (cachedOrders == null || cachedOrders.isEmpty()) return;
            cachedOrders.remove(crew);
        }
    }
}
