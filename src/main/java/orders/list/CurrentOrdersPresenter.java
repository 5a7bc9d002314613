/*
 * Contract for the current orders screen's presenter. Bound to a CurrentOrdersView through
 * ViewCallback, it refreshes orders, switches tabs by OrderListType, and calls back into the host
 * for navigation, bundle access and error filtering. Note that getNavigator returns a CrewManager
 * and getLocationProvider an OrderManager.
 */
package orders.list;

import app.crew.CrewManager;
import order.OrderManager;
import order.OrderManager;
import app.ui.base.ViewCallback;
import app.analytics.Analytics;

public interface CurrentOrdersPresenter extends ViewCallback<CurrentOrdersView> {

    void refreshOrders();

    void onViewAttached();

    void setCallback(CurrentOrdersCallback callback);

    CrewManager getNavigator();

    OrderManager getLocationProvider();

    Analytics getResourceProvider();

    OrderManager getOrderProvider();

    String getTitle();

    void showTab(OrderListType type);

    interface CurrentOrdersCallback {
        void openBundles();

        boolean shouldSuppressError(Throwable e);

        void openSelectCrew();

        void openFinishOrder();

        void onFinish();

        void openMainScreen();

        boolean hasBundlesAccess();

    }


}
