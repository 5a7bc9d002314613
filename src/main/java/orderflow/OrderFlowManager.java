package orderflow;

import app.order3.OrderDraft;

/**
 * Holds the order the user is putting together; the same draft is returned until the process
 * ends.
 */
public class OrderFlowManager {
    private static OrderFlowManager instance;

    private OrderDraft currentOrder;

    public static synchronized OrderFlowManager getInstance() {
        if (instance == null) {
            instance = new OrderFlowManager();
        }
        return instance;
    }

    public synchronized OrderDraft getCurrentOrder() {
        if (currentOrder == null) {
            currentOrder = new OrderDraft();
        }
        return currentOrder;
    }
}
