package allalin;

import okhttp3.OkHttpClient;

/**
 * Вспомогательный класс для внедрения зависимостей в AllaLinApiProvider
 */

public final class AllaLinApiInjector {

    /**
     * Lets the DI container write the package-private field from outside the provider. Passing
     * null makes getApiService return null.
     */
    public static void setClientBuilder(AllaLinApiProvider provider, OkHttpClient.Builder builder) {
        // This overwrites any builder set earlier. It does not affect services that were already
        // created.
        provider.clientBuilder = builder;
    }

}
