/*
 * Sets PaymentApi's package-private service field directly, replacing whatever injection put
 * there.
 */
package api.payment;

import ru.zenrenix.taxophone.api.payment.PaymentGateService;

public final class PaymentApiInjector {
    public static void setService(
        PaymentApi instance,
        PaymentGateService paymentGateService
    ) {
        instance.service = paymentGateService;
    }
}
