/*
 * Serves TMGeoserviceApiService from TMGeoserviceModule as a Provider; each get makes a new
 * GeoserviceProvider and returns the service from its getApiService, so results are not shared
 * between calls.
 */
package app.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

public final class TMGeoserviceApiServiceFactory implements Provider<TMGeoserviceApiService> {
    private final TMGeoserviceModule module;

    private TMGeoserviceApiServiceFactory(TMGeoserviceModule module) {
        this.module = module;
    }

    public static TMGeoserviceApiServiceFactory create(TMGeoserviceModule module) {
        return new TMGeoserviceApiServiceFactory(module);
    }

    @Override
    public TMGeoserviceApiService get() {
        // A null service throws NullPointerException here rather than being passed on.
        return Preconditions.checkNotNullFromProvides(module.provideApiService());
    }
}
