package app.di;

import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

/**
 * Contract for filling a BalanceDetailActivity's dependencies after it is constructed.
 */
public interface BalanceDetailActivityInjector {
  void inject(BalanceDetailActivity instance);
}
