package allalin;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

/**
 * Lets the app component set the search service of the ApiFactory.
 */
public final class ApiFactoryInjector {
    private ApiFactoryInjector() {
    }

    public static void setAllaLinApiService(ApiFactory factory, AllaLinApiService service) {
        factory.allaLinApiService = service;
    }
}
