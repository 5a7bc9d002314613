/*
 * Fills the fields of AgreementPresenter2 from outside, one static setter per dependency. Each
 * setter overwrites its field, and nothing here checks for null or the order of calls.
 */
package agreement;

import app.analytics.Analytics;
import app.rx.schedulers.DebugLogger;

import order.OrderManager;

/**
 * Static setters that fill the presenter's injected fields.
 */
public final class AgreementInjector {
    public static void setAnalytics(AgreementPresenter2 presenter, Analytics analytics) {
        presenter.analyticsProvider = analytics;
    }

    public static void setLogger(AgreementPresenter2 presenter, DebugLogger logger) {
        presenter.loggingProvider = logger;
    }

    public static void setOrderManager(AgreementPresenter2 presenter, OrderManager orderManager) {
        presenter.orderProvider = orderManager;
    }
}
