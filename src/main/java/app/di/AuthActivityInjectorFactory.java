/*
 * Builds an AuthActivityInjector around one AuthModule2. The Builder accepts that module through
 * setModule and refuses null, and build refuses to continue without it. The resulting Injector
 * then serves any number of inject calls. Each call writes the value of OrderFactory.provide as
 * the presenter and the value of VehicleFactory.provide as the view, through AuthActivityBinder.
 */
package app.di;

import dagger.internal.Preconditions;

import app.auth.AuthActivityBinder;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import app.di2.AuthModule2;
import app.di2.OrderFactory;
import app.di2.VehicleFactory;

public final class AuthActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private AuthModule2 module;

    private Builder() {
    }

    public Builder setModule(AuthModule2 module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public AuthActivityInjector build() {
      // A missing module surfaces here as IllegalStateException rather than later inside inject.
      Preconditions.checkBuilderRequirement(module, AuthModule2.class);
      return new Injector(module);
    }
  }

  private static final class Injector implements AuthActivityInjector {
    private final Injector self = this;

    private final AuthModule2 component;

    private Injector(AuthModule2 component) {
      this.component = component;

    }

    private AuthActivity injectActivity(AuthActivity instance) {
      AuthActivityBinder.setPresenter(instance, OrderFactory.provide(component));
      AuthActivityBinder.setView(instance, VehicleFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(AuthActivity instance) {
      injectActivity(instance);
    }

  }
}
