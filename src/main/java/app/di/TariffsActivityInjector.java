package app.di;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

/**
 * Contract for filling a TariffsActivity's dependencies after it is constructed.
 */
public interface TariffsActivityInjector {
  void inject(TariffsActivity instance);
}
