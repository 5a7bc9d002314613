/*
 * Contract for filling a FamilyActivity's fields after it is constructed.
 */
package app.di;

import ru.zenrenix.taxophone.ui.family.FamilyActivity;

public interface FamilyActivityInjector {
  void inject(FamilyActivity instance);
}
