/*
 * Static helpers that write the presenter and view fields of an OrdersHistoryActivity from outside
 * the class, one plain assignment each with no null check.
 */
package orders_history;

import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

public final class OrdersHistoryActivitySetters {
    public static void setPresenter(OrdersHistoryActivity ordersHistoryActivity, OrdersHistoryFragmentApi ordersHistoryFragmentApi) {
        ordersHistoryActivity.presenter = ordersHistoryFragmentApi;
    }

    public static void setView(OrdersHistoryActivity ordersHistoryActivity, OrdersHistoryView ordersHistoryView) {
        ordersHistoryActivity.view = ordersHistoryView;
    }
}
