package modules;

import app.order.payment.PaymentManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class PaymentManagerFactory implements Provider<PaymentManager> {
    private final PaymentManagerModule module;

    private PaymentManagerFactory(PaymentManagerModule module) {
        this.module = module;
    }

    public static PaymentManagerFactory create(PaymentManagerModule module) {
        return new PaymentManagerFactory(module);
    }

    @Override
    public PaymentManager get() {
        return Preconditions.checkNotNullFromProvides(module.providePaymentManager());
    }
}
