package app.di2;

import order.OrderManager;

/**
 * Supplies the special-transport order manager (the component's second OrderManager provider).
 */
public final class SettingsModule {
    public OrderManager provideOrderFlowManager() {
        return OrderManager.getInstance();
    }
}
