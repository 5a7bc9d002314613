/*
 * Serves Analytics from StorageModule as a Provider; each get returns Analytics.getInstance()
 * through the module.
 */
package app.di2;

import app.analytics.Analytics;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class StorageFactory implements Provider<Analytics> {
    private final StorageModule module;

    private StorageFactory(StorageModule module) {
        this.module = module;
    }

    public static StorageFactory create(StorageModule module) {
        return new StorageFactory(module);
    }

    @Override
    public Analytics get() {
        // A null instance throws NullPointerException here rather than being passed on.
        return Preconditions.checkNotNullFromProvides(module.provideAnalytics());
    }
}
