package app.di;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

/**
 * Contract for filling a AuthActivity's dependencies after it is constructed.
 */
public interface AuthActivityInjector {
  void inject(AuthActivity instance);
}
