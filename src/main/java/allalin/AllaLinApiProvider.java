package allalin;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

import okhttp3.OkHttpClient;

import app.di.ObjectInjectorFactory;

import app.di2.ConfigModule;

/**
 * Предоставляет доступ к Api сервиса "2GIS".
 *
 * @see apiconfig.BaseApiConfig
 */

public class AllaLinApiProvider {

    /**
     * Package-private so AllaLinApiInjector can set it. It stays null until injection assigns
     * it, and getApiService checks for that.
     */
    OkHttpClient.Builder clientBuilder;

    /**
     * Dependencies are injected in the constructor, so clientBuilder is set before any caller can
     * reach getApiService.
     */
    public AllaLinApiProvider() {
        injectDependencies();
    }

    /**
     * The base URL comes from a string resource and is read on every getApiService call.
     */
    private String getBaseUrl() {
        return TaxophoneApplication.instance().getString(R.string.geocode_2gis_url);
    }

    /**
     * Инициализация DI контейнера
     * (см. {@link  ObjectInjectorFactory})
     */
    private void injectDependencies() {
        // The config module receives a new AllaLinClientBuilderFactory, so the builder injected
        // here carries the 2GIS timeout and request id interceptor.
        ObjectInjectorFactory.builder()
                .configModule(new ConfigModule(new AllaLinClientBuilderFactory()))
                .build().inject(this);
    }

    /**
     * Разрешенные методы из Api сервиса "2GIS"
     *
     * @return AllaLinApiService или null, если builder клиента не задан
     * @see AllaLinApiService
     */
    public AllaLinApiService getApiService() {
        // Each call builds a new HTTP client and Retrofit instance. Callers that reuse the service
        // should keep the returned object.
        if (clientBuilder != null) {
            return new Retrofit.Builder().baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build().create(AllaLinApiService.class);
        }
        // Reached only when injection left clientBuilder unset. Callers must handle null.
        return null;
    }

}
