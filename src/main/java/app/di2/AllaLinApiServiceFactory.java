/*
 * Adapts AllaLinModule to a javax.inject Provider of AllaLinApiService. The module is fixed at
 * create and nothing is cached, so every get builds a new AllaLinApiProvider through
 * provideApiService. A null result throws NullPointerException.
 */
package app.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

public final class AllaLinApiServiceFactory implements Provider<AllaLinApiService> {
    private final AllaLinModule module;

    private AllaLinApiServiceFactory(AllaLinModule module) {
        this.module = module;
    }

    public static AllaLinApiServiceFactory create(AllaLinModule module) {
        return new AllaLinApiServiceFactory(module);
    }

    @Override
    public AllaLinApiService get() {
        return Preconditions.checkNotNullFromProvides(module.provideApiService());
    }
}
