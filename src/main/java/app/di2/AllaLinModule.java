package app.di2;

import allalin.AllaLinApiProvider;
import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

/**
 * Supplies the application's AllaLinApiService to the component.
 */
public final class AllaLinModule {
    public AllaLinApiService provideApiService() {
        return new AllaLinApiProvider().getApiService();
    }
}
