package app.di2;

import orderflow.OrderFlowManager;

/**
 * Supplies the application's OrderFlowManager to the component.
 */
public final class SettingsModule {
    public OrderFlowManager provideOrderFlowManager() {
        return OrderFlowManager.getInstance();
    }
}
