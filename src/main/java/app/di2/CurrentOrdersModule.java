package app.di2;

import android.content.Context;

import orders.list.CurrentOrdersPresenter;
import orders.list.CurrentOrdersView;
import orders.list.OrdersListPresenter;

/**
 * Creates the presenter and the view of the current orders screen; each call makes a new one.
 */
public final class CurrentOrdersModule {
    private final Context context;

    public CurrentOrdersModule(Context context) {
        this.context = context;
    }

    public CurrentOrdersPresenter createPresenter() {
        return new OrdersListPresenter(context);
    }

    public CurrentOrdersView createView() {
        return new ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersView(context);
    }
}
