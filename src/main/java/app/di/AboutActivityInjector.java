package app.di;

import ru.zenrenix.taxophone.ui.about.AboutActivity;

/**
 * Contract for filling a AboutActivity's dependencies after it is constructed.
 */
public interface AboutActivityInjector {
  void inject(AboutActivity instance);
}
