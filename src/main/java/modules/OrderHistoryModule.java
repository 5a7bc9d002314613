package modules;

import orderhistory.OrderHistoryManager;

/**
 * Supplies the application's OrderHistoryManager to the component.
 */
public final class OrderHistoryModule {
    public OrderHistoryManager provideOrderHistoryManager() {
        return OrderHistoryManager.getInstance();
    }
}
