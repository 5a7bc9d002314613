/*
 * Contract for filling a FundsFillingActivity's fields after it is constructed.
 */
package app.di;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public interface FundsFillingActivityInjector {
  void inject(FundsFillingActivity instance);
}
