package app.di;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

/**
 * Contract for filling a UserInfoActivity's dependencies after it is constructed.
 */
public interface UserInfoActivityInjector {
  void inject(UserInfoActivity instance);
}
