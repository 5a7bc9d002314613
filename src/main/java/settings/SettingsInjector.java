/*
 * Static setters that each write one dependency straight into a SettingsPresenter field, which
 * must therefore be visible to this package. Field names do not follow the types: for example a
 * LanguageManager goes to localeProvider and a CompanyInfo to featureProvider. Nothing here checks
 * for null or enforces an order, and each call overwrites the field with the given value.
 */
package settings;

import app.analytics.Analytics;
import app.events.VirtualServiceManager;
import app.order.repository.CompanyInfo;
import app.rx.schedulers.DebugLogger;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import language.LanguageManager;
import order.OrderManager;
import push2.PushNotificationHandler;

/**
 * Sets the injected fields of SettingsPresenter.
 */
public final class SettingsInjector {
    public static void setVirtualServiceManager(SettingsPresenter presenter, VirtualServiceManager value) {
        presenter.vtmGroupProvider = value;
    }

    public static void setLanguageManager(SettingsPresenter presenter, LanguageManager value) {
        presenter.localeProvider = value;
    }

    public static void setLogger(SettingsPresenter presenter, DebugLogger value) {
        presenter.loggingProvider = value;
    }

    public static void setCompanyInfo(SettingsPresenter presenter, CompanyInfo value) {
        // A CompanyInfo is kept in the presenter's featureProvider field.
        presenter.featureProvider = value;
    }

    public static void setAuthManager(SettingsPresenter presenter, AuthManager value) {
        presenter.authProvider = value;
    }

    public static void setClientInfoRepository(SettingsPresenter presenter, ClientInfoRepository value) {
        presenter.clientProvider = value;
    }

    public static void setPushNotificationHandler(SettingsPresenter presenter, PushNotificationHandler value) {
        presenter.pushProvider = value;
    }

    public static void setAnalytics(SettingsPresenter presenter, Analytics value) {
        presenter.analyticsProvider = value;
    }

    public static void setOrderManager(SettingsPresenter presenter, OrderManager value) {
        // An OrderManager goes to orderProvider, so the presenter reaches it only after this call.
        presenter.orderProvider = value;
    }
}
