package app.di;

import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

/**
 * Contract for filling a CurrentOrdersActivity's dependencies after it is constructed.
 */
public interface CurrentOrdersActivityInjector {
  void inject(CurrentOrdersActivity instance);
}
