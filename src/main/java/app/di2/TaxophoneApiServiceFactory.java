/*
 * Hands the component the TaxophoneApiService held by TaxophoneApiHolder through the Provider
 * interface; create wraps one holder, and each get reads its getService again.
 */
package app.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

public final class TaxophoneApiServiceFactory implements Provider<TaxophoneApiService> {
    private final TaxophoneApiHolder module;

    private TaxophoneApiServiceFactory(TaxophoneApiHolder module) {
        this.module = module;
    }

    public static TaxophoneApiServiceFactory create(TaxophoneApiHolder module) {
        return new TaxophoneApiServiceFactory(module);
    }

    @Override
    public TaxophoneApiService get() {
        // A null service throws NullPointerException here instead of reaching the caller.
        return Preconditions.checkNotNullFromProvides(module.getService());
    }
}
