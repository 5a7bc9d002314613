/*
 * Serves YandexApiService from YandexModule as a Provider; each get builds a new Retrofit client
 * for the module's base address, so two calls give two separate objects.
 */
package app.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.api.yandex.YandexApiService;

public final class YandexApiServiceFactory implements Provider<YandexApiService> {
    private final YandexModule module;

    private YandexApiServiceFactory(YandexModule module) {
        this.module = module;
    }

    public static YandexApiServiceFactory create(YandexModule module) {
        return new YandexApiServiceFactory(module);
    }

    @Override
    public YandexApiService get() {
        // A null result throws NullPointerException; a malformed base address already fails inside
        // Retrofit's baseUrl.
        return Preconditions.checkNotNullFromProvides(module.provideService());
    }
}
