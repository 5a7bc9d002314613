package app.di2;

import ru.zenrenix.taxophone.api.yandex.YandexApiService;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the YandexApiService client for the address the application reads from its resources.
 */
public final class YandexModule {
    private final String baseUrl;

    public YandexModule(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public YandexApiService provideService() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(YandexApiService.class);
    }
}
