/*
 * Setup is builder(), then module with a non-null UserInfoModule, then build. The Injector keeps
 * that module, and for each UserInfoActivity passed to inject it asks MainMenuViewFactory and
 * InfoPanelViewFactory for values. It writes them as the main menu view and the info panel view
 * through UserInfoActivityBinder.
 */
package app.di;

import dagger.internal.Preconditions;

import app.ui.main_menu.UserInfoActivityBinder;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import app.di2.InfoPanelViewFactory;
import app.di2.MainMenuViewFactory;
import app.di2.UserInfoModule;

/**
 * Builds a UserInfoActivityInjector around one UserInfoModule. Builder is created only through
 * builder().
 */
public final class UserInfoActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private UserInfoModule module;

    private Builder() {
    }

    public UserInfoActivityInjector build() {
      // An IllegalStateException here means module was never called before build.
      Preconditions.checkBuilderRequirement(module, UserInfoModule.class);
      return new Injector(module);
    }

    public Builder module(UserInfoModule module) {
      // Null is rejected at once with NullPointerException, and calling again replaces the stored
      // module.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }

  private static final class Injector implements UserInfoActivityInjector {
    private final Injector self = this;

    private final UserInfoModule component;

    private Injector(UserInfoModule component) {
      this.component = component;

    }

    private UserInfoActivity injectActivity(UserInfoActivity instance) {
      UserInfoActivityBinder.setMainMenuView(instance, MainMenuViewFactory.provide(component));
      UserInfoActivityBinder.setInfoPanelView(instance, InfoPanelViewFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(UserInfoActivity instance) {
      injectActivity(instance);
    }

  }
}
