package modules;

import app.order.payment.PaymentManager;

/**
 * Supplies the application's PaymentManager to the component.
 */
public final class PaymentManagerModule {
    public PaymentManager providePaymentManager() {
        return PaymentManager.getInstance();
    }
}
