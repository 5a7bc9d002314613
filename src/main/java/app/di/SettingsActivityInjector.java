package app.di;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

/**
 * Contract for filling a SettingsActivity's dependencies after it is constructed.
 */
public interface SettingsActivityInjector {
  void inject(SettingsActivity instance);
}
