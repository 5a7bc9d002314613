package app.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import orderflow.OrderFlowManager;

public final class SettingsRepositoryFactory implements Provider<OrderFlowManager> {
    private final SettingsModule module;

    private SettingsRepositoryFactory(SettingsModule module) {
        this.module = module;
    }

    public static SettingsRepositoryFactory create(SettingsModule module) {
        return new SettingsRepositoryFactory(module);
    }

    @Override
    public OrderFlowManager get() {
        return Preconditions.checkNotNullFromProvides(module.provideOrderFlowManager());
    }
}
