package bundleviews;

import app.requirements.RequirementsManager;

import order.OrderManager;

import ru.zenrenix.taxophone.ui.bundles_history.views.MenuSpecTransportAttrsListView2;

/**
 * Static setters that fill the injected fields of the bundle attributes list of the history detail.
 */
public final class MenuSpecTransportAttrsListViewSetters {
    private MenuSpecTransportAttrsListViewSetters() {
    }

    public static void setRequirementsManager(MenuSpecTransportAttrsListView2 view, RequirementsManager manager) {
        view.requirementsProvider = manager;
    }

    /** The special-transport (bundle) side of the order manager. */
    public static void setOrderFlowManager(MenuSpecTransportAttrsListView2 view, OrderManager manager) {
        view.jaldaToProvider = manager;
    }
}
