/*
 * Serves PaymentGateService from PaymentModule as a Provider; each get builds a new Retrofit
 * client for the module's base address, so two calls give two separate objects.
 */
package app.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.api.payment.PaymentGateService;

public final class PaymentGateServiceFactory implements Provider<PaymentGateService> {
    private final PaymentModule module;

    private PaymentGateServiceFactory(PaymentModule module) {
        this.module = module;
    }

    public static PaymentGateServiceFactory create(PaymentModule module) {
        return new PaymentGateServiceFactory(module);
    }

    @Override
    public PaymentGateService get() {
        // A null result throws NullPointerException; a malformed base address already fails inside
        // Retrofit's baseUrl.
        return Preconditions.checkNotNullFromProvides(module.provideService());
    }
}
