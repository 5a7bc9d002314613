package app.di2;

import geoservice.GeoserviceProvider;
import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

/**
 * Supplies the application's TMGeoserviceApiService to the component.
 */
public final class TMGeoserviceModule {
    public TMGeoserviceApiService provideApiService() {
        return new GeoserviceProvider().getApiService();
    }
}
