/*
 * Writes the analytics, payment and logger objects directly into the add-card presenter's fields,
 * which works because they share a package. The presenter holds each dependency only after its
 * setter has been called.
 */
package addcard;

import app.analytics.Analytics;
import app.order.payment.PaymentManager;
import app.rx.schedulers.DebugLogger;

/**
 * Static setters that fill the injected fields of the add-card presenter.
 */
public final class AddCardInjector {
    private AddCardInjector() {
    }

    public static void setAnalytics(AddCardPresenter presenter, Analytics analytics) {
        presenter.analyticsProvider = analytics;
    }

    public static void setPaymentManager(AddCardPresenter presenter, PaymentManager manager) {
        presenter.paymentProvider = manager;
    }

    public static void setLogger(AddCardPresenter presenter, DebugLogger logger) {
        presenter.loggingProvider = logger;
    }
}
