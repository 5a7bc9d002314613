package app.di2;

import android.content.Context;

import orders_history.OrdersHistoryFragmentApi;
import orders_history.OrdersHistoryPresenter;
import orders_history.OrdersHistoryView;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryMainView;

/**
 * Creates the presenter and the view of the orders history screen; each call makes a new one.
 */
public final class ActivityModule {
    private final Context context;

    public ActivityModule(Context context) {
        this.context = context;
    }

    public OrdersHistoryFragmentApi createPresenter() {
        return new OrdersHistoryPresenter(context);
    }

    public OrdersHistoryView createView() {
        return new OrdersHistoryMainView(context);
    }
}
