package app.di;

import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

/**
 * Contract for filling a AddCardActivity's dependencies after it is constructed.
 */
public interface AddCardActivityInjector {
  void inject(AddCardActivity instance);
}
