/*
 * Presenter contract for the bundles history screens, driving a ZaltaNixView. It tracks which
 * BundlesHistoryScreen is current and exposes an Analytics, an OrderManager and a hook for a
 * no-argument callback.
 */
package zaltanix;

import app.analytics.Analytics;

import app.ui.base.ViewCallback;

import order.OrderManager;

public interface BundlesHistoryPresenter extends ViewCallback<ZaltaNixView> {
    void showBundleList();

    Analytics getRouter();

    void setScreen(BundlesHistoryScreen screen);

    void onBackPressed();

    void refresh();

    boolean isAnimating();

    interface BundlesHistoryCallback {
        void call();
    }

    OrderManager getBundleSource();

    BundlesHistoryScreen getScreen();

    void setCallback(BundlesHistoryCallback callback);
}
