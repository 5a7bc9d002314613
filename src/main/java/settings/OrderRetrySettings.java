package settings;

import order.OrderManager;

/**
 * Whether a failed order creation may be sent again with the same order id.
 */
public class OrderRetrySettings {
    private static OrderRetrySettings instance;

    public static synchronized OrderRetrySettings getInstance() {
        if (instance == null) {
            instance = new OrderRetrySettings();
        }
        return instance;
    }

    /** The service allows retrying an order (a retry time limit is configured). */
    public boolean isRetryEnabled() {
        return OrderManager.getInstance().isRetryAvailable();
    }

    /** An order whose creation is being retried waits to be sent again. */
    public boolean hasPendingOrder() {
        return OrderManager.getInstance().isOrderRetrying();
    }
}
