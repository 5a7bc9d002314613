package app.di;

import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

/**
 * Contract for filling a AccountDeleteActivity's dependencies after it is constructed.
 */
public interface AccountDeleteActivityInjector {
  void inject(AccountDeleteActivity instance);
}
