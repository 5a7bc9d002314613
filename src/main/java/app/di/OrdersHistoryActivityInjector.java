/*
 * Contract for filling an OrdersHistoryActivity's fields after it is constructed.
 */
package app.di;

import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

public interface OrdersHistoryActivityInjector {
  void inject(OrdersHistoryActivity instance);
}
