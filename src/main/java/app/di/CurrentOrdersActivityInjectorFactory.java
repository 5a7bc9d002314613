/*
 * Builds a CurrentOrdersActivityInjector from one CurrentOrdersModule. The call order is
 * builder(), setModule, build. The Injector then keeps the module and, whenever inject receives a
 * CurrentOrdersActivity, asks CurrentOrdersPresenterProvider and CurrentOrdersViewProvider for
 * values and stores them with CurrentOrdersInjector.
 */
package app.di;

import dagger.internal.Preconditions;

import orders.list.CurrentOrdersInjector;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import app.di2.CurrentOrdersModule;
import app.di2.CurrentOrdersPresenterProvider;
import app.di2.CurrentOrdersViewProvider;

public final class CurrentOrdersActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private CurrentOrdersModule module;

    private Builder() {
    }

    public CurrentOrdersActivityInjector build() {
      // A Builder whose setModule was never called stops here with IllegalStateException.
      Preconditions.checkBuilderRequirement(module, CurrentOrdersModule.class);
      return new Injector(module);
    }

    public Builder setModule(CurrentOrdersModule module) {
      // A null module throws NullPointerException immediately.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }

  private static final class Injector implements CurrentOrdersActivityInjector {
    private final Injector self = this;

    private final CurrentOrdersModule component;

    private Injector(CurrentOrdersModule component) {
      this.component = component;

    }

    private CurrentOrdersActivity injectActivity(CurrentOrdersActivity instance) {
      // The presenter is set before the view, and both providers are invoked again on every
      // inject.
      CurrentOrdersInjector.setPresenter(instance, CurrentOrdersPresenterProvider.provide(component));
      CurrentOrdersInjector.setView(instance, CurrentOrdersViewProvider.provide(component));
      return instance;
    }

    @Override
    public void inject(CurrentOrdersActivity instance) {
      injectActivity(instance);
    }

  }
}
