package app.di;

import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;

/**
 * Contract for filling a AgreementActivity's dependencies after it is constructed.
 */
public interface AgreementActivityInjector {
  void inject(AgreementActivity instance);
}
