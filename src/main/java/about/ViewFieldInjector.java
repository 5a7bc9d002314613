/*
 * Static injectors that each write one dependency into an AboutPresenter2 field, with names that
 * differ from the fields they set: setToolbarModel writes analyticsProvider, setToolbarDisplay
 * connectivityProvider, setPaymentMethod guidesProvider, setGatewayConfig loggingProvider,
 * setCardInfo taxiCompanyProvider and setProfile vtmGroupProvider.
 */
package about;

import analytics3.AnalyticsProvider;

import app.events.VirtualServiceManager;

import app.rx.schedulers.DebugLogger;

import app.webview.WebContentHelper;

import app.order.repository.CompanyInfo;

import rxrepository.RxRepository;

public final class ViewFieldInjector {
    /**
     * Plain assignments with no checks, so any passed value, null included, replaces the current
     * one.
     */
    public static void setToolbarModel(AboutPresenter2 aboutPresenter, AnalyticsProvider analyticsProvider) {
        aboutPresenter.analyticsProvider = analyticsProvider;
    }

    public static void setToolbarDisplay(AboutPresenter2 aboutPresenter, RxRepository connectivityProvider) {
        aboutPresenter.connectivityProvider = connectivityProvider;
    }

    public static void setPaymentMethod(AboutPresenter2 aboutPresenter, WebContentHelper guidesProvider) {
        aboutPresenter.guidesProvider = guidesProvider;
    }

    public static void setGatewayConfig(AboutPresenter2 aboutPresenter, DebugLogger loggingProvider) {
        aboutPresenter.loggingProvider = loggingProvider;
    }

    public static void setCardInfo(AboutPresenter2 aboutPresenter, CompanyInfo taxiCompanyProvider) {
        aboutPresenter.taxiCompanyProvider = taxiCompanyProvider;
    }

    public static void setProfile(AboutPresenter2 aboutPresenter, VirtualServiceManager virtualServiceManager) {
        aboutPresenter.vtmGroupProvider = virtualServiceManager;
    }
}
