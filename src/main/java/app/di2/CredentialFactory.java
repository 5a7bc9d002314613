/*
 * Hands the component the HistoryRepository from HistoryRepositoryModule through the Provider
 * interface; create wraps one module, and each get asks that module again.
 */
package app.di2;

import app.history.HistoryRepository;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import modules.HistoryRepositoryModule;

public final class CredentialFactory implements Provider<HistoryRepository> {
    private final HistoryRepositoryModule module;

    private CredentialFactory(HistoryRepositoryModule module) {
        this.module = module;
    }

    public static CredentialFactory create(HistoryRepositoryModule module) {
        return new CredentialFactory(module);
    }

    @Override
    public HistoryRepository get() {
        // A null from the module throws NullPointerException here instead of reaching the caller.
        return Preconditions.checkNotNullFromProvides(module.provideHistoryRepository());
    }
}
