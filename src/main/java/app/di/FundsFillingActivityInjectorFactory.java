/*
 * Builds a FundsFillingActivityInjector that sets a FundsFillingActivity's presenter and view from
 * one FundsFillingModule. The caller supplies the module through setModule before build. The
 * Injector then keeps it and, for every inject call, passes it to FundsFillingPresenterProvider
 * and FundsFillingViewProvider and stores the results through FundsFillingFieldSetter.
 */
package app.di;

import dagger.internal.Preconditions;

import app.ui.funds.FundsFillingFieldSetter;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import app.di2.FundsFillingModule;
import app.di2.FundsFillingPresenterProvider;
import app.di2.FundsFillingViewProvider;

public final class FundsFillingActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private FundsFillingModule module;

    private Builder() {
    }

    public FundsFillingActivityInjector build() {
      // Throws IllegalStateException when the module is still unset.
      Preconditions.checkBuilderRequirement(module, FundsFillingModule.class);
      return new Injector(module);
    }

    public Builder setModule(FundsFillingModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }

  private static final class Injector implements FundsFillingActivityInjector {
    private final Injector self = this;

    private final FundsFillingModule component;

    private Injector(FundsFillingModule component) {
      this.component = component;

    }

    private FundsFillingActivity injectActivity(FundsFillingActivity instance) {
      // The presenter is written before the view, each from its own provider call.
      FundsFillingFieldSetter.setPresenter(instance, FundsFillingPresenterProvider.provide(component));
      FundsFillingFieldSetter.setView(instance, FundsFillingViewProvider.provide(component));
      return instance;
    }

    @Override
    public void inject(FundsFillingActivity instance) {
      injectActivity(instance);
    }

  }
}
