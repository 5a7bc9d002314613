/*
 * Hands the component the PushApiService held by PushApiServiceHolder through the Provider
 * interface; create wraps one holder, and each get reads its getService again.
 */
package app.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.api.push.PushApiService;

public final class PushApiServiceFactory implements Provider<PushApiService> {
    private final PushApiServiceHolder module;

    private PushApiServiceFactory(PushApiServiceHolder module) {
        this.module = module;
    }

    public static PushApiServiceFactory create(PushApiServiceHolder module) {
        return new PushApiServiceFactory(module);
    }

    @Override
    public PushApiService get() {
        // A null service throws NullPointerException here instead of reaching the caller.
        return Preconditions.checkNotNullFromProvides(module.getService());
    }
}
