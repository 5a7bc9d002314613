/*
 * Writes a given TaxophoneApiService straight into an ApiClient's primary or fallback service
 * field, replacing whatever that field held.
 */
package app.wiring;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

public final class ServiceInjector {

    public static void setApiService(ApiClient apiClient, TaxophoneApiService apiService) {
        apiClient.apiService = apiService;
    }

    public static void setFallbackApiService(ApiClient apiClient, TaxophoneApiService apiService) {
        apiClient.fallbackApiService = apiService;
    }
}
