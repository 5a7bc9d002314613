/*
 * Static setters that write analytics, logging, order and time dependencies into fields of a
 * BundlesHistoryDetailPresenter, each as a single assignment.
 */
package zaltanix;

import app.analytics.Analytics;

import order.OrderManager;

import app.time.TimeManager;

import app.rx.schedulers.DebugLogger;


public final class ZaltaNixInjector {
    public static void setRouter(BundlesHistoryDetailPresenter _this, Analytics routerProvider) {
        _this.analyticsProvider = routerProvider;
    }

    public static void setInteractor(BundlesHistoryDetailPresenter _this, DebugLogger interactor) {
        _this.loggingProvider = interactor;
    }

    /**
     * setNavigator and setSource both take an OrderManager but fill different fields,
     * orderProvider and jaldaToProvider, so swapping the two calls still compiles.
     */
    public static void setNavigator(BundlesHistoryDetailPresenter _this, OrderManager navigatorProvider) {
        _this.orderProvider = navigatorProvider;
    }

    public static void setSource(BundlesHistoryDetailPresenter _this, OrderManager source) {
        _this.jaldaToProvider = source;
    }

    public static void setFormatter(BundlesHistoryDetailPresenter _this, TimeManager formatter) {
        _this.timeProvider = formatter;
    }
}
