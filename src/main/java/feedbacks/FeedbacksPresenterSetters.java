/*
 * Writes each dependency straight into a package-private field of FeedbacksPresenterImpl, which is
 * why this class sits in the same package. Nothing is checked: passing null stores null, and a
 * second call replaces the earlier value.
 */
package feedbacks;

import app.analytics.Analytics;
import app.events.VirtualServiceManager;
import app.order.repository.CompanyInfo;

/**
 * Static setters that fill the injected fields of the feedback screen presenter.
 */
public final class FeedbacksPresenterSetters {
    private FeedbacksPresenterSetters() {
    }

    public static void setVirtualServiceManager(FeedbacksPresenterImpl presenter, VirtualServiceManager manager) {
        presenter.vtmGroupProvider = manager;
    }

    public static void setCompanyInfo(FeedbacksPresenterImpl presenter, CompanyInfo companyInfo) {
        presenter.taxiCompanyProvider = companyInfo;
    }

    public static void setAnalytics(FeedbacksPresenterImpl presenter, Analytics analytics) {
        presenter.analyticsProvider = analytics;
    }
}
