package modules;

import order.OrderManager;

/**
 * Supplies the application's OrderManager to the component.
 */
public final class OrderManagerModule {
    public OrderManager provideOrderManager() {
        return OrderManager.getInstance();
    }
}
