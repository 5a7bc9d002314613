/*
 * Static setters that assign the presenter and view fields of a BundlesHistoryActivity directly,
 * with no null checks and no required order.
 */
package zaltanix;

import ru.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity;

public final class BundlesHistoryActivityInjector {
    public static void setPresenter(BundlesHistoryActivity _this, BundlesHistoryPresenter presenter) {
        _this.presenter = presenter;
    }

    public static void setView(BundlesHistoryActivity _this, ZaltaNixView view) {
        _this.view = view;
    }
}
