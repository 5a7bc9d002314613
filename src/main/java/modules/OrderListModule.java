package modules;

import app.orders.OrderListManager;

/**
 * Supplies the application's OrderListManager to the component.
 */
public final class OrderListModule {
    public OrderListManager provideOrderListManager() {
        return OrderListManager.getInstance();
    }
}
