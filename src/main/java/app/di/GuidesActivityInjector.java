/*
 * Contract for filling a GuidesActivity's fields after it is constructed.
 */
package app.di;

import ru.zenrenix.taxophone.ui.guides.GuidesActivity;

public interface GuidesActivityInjector {
  void inject(GuidesActivity instance);
}
