package allalin;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

/**
 * The 2GIS search service for the address searches; the app component sets it (ApiFactoryInjector)
 * when the factory is first used.
 */
public class ApiFactory {
    private static ApiFactory instance;

    // Set by the app component.
    AllaLinApiService allaLinApiService;

    private ApiFactory() {
        TaxophoneApplication.getApplication().getInjector().getComponent().inject(this);
    }

    private static synchronized ApiFactory getInstance() {
        if (instance == null) {
            instance = new ApiFactory();
        }
        return instance;
    }

    public static AllaLinApiService getAllaLinApi() {
        return getInstance().allaLinApiService;
    }
}
