/*
 * Serves OrderManager from SettingsModule as a Provider; each get returns
 * OrderManager.getInstance() through provideOrderFlowManager.
 */
package app.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import order.OrderManager;

public final class SettingsRepositoryFactory implements Provider<OrderManager> {
    private final SettingsModule module;

    private SettingsRepositoryFactory(SettingsModule module) {
        this.module = module;
    }

    public static SettingsRepositoryFactory create(SettingsModule module) {
        return new SettingsRepositoryFactory(module);
    }

    @Override
    public OrderManager get() {
        // A null instance throws NullPointerException here rather than being passed on.
        return Preconditions.checkNotNullFromProvides(module.provideOrderFlowManager());
    }
}
