package yandex;

import ru.zenrenix.taxophone.api.yandex.YandexApiService;

/**
 * Lets the app component set the service of a RetrofitClient.
 */
public final class RetrofitClientInjector {
    public static void setYandexApiService(RetrofitClient client, YandexApiService service) {
        client.yandexApiService = service;
    }
}
