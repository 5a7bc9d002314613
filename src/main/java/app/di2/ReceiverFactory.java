/*
 * Hands the component the PromoManager from PromoModule through the Provider interface; create
 * wraps one module, and each get asks it again.
 */
package app.di2;

import app.promo.PromoManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import modules.PromoModule;

public final class ReceiverFactory implements Provider<PromoManager> {
    private final PromoModule module;

    private ReceiverFactory(PromoModule module) {
        this.module = module;
    }

    public static ReceiverFactory create(PromoModule module) {
        return new ReceiverFactory(module);
    }

    @Override
    public PromoManager get() {
        // A null from the module throws NullPointerException here instead of reaching the caller.
        return Preconditions.checkNotNullFromProvides(module.providePromoManager());
    }
}
