/*
 * Static setters that each assign one argument directly to a field of the given BrowserPresenter,
 * with no null check; the parameter names do not match the field or type they fill.
 */
package app.tariffs;

import app.analytics.Analytics;
import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;
import app.order.repository.CompanyInfo;

public final class TariffsBinder {

    public static void injectNavigator(BrowserPresenter presenter, Analytics navigator) {
        presenter.analyticsProvider = navigator;
    }

    public static void injectRouter(BrowserPresenter presenter, DebugLogger router) {
        presenter.loggingProvider = router;
    }

    public static void injectAnalytics(BrowserPresenter presenter, CompanyInfo analytics) {
        presenter.taxiCompanyProvider = analytics;
    }

    public static void injectStore(BrowserPresenter presenter, VirtualServiceManager store) {
        presenter.vtmGroupProvider = store;
    }

}
