/*
 * Wires an AgreementActivity: the built AgreementActivityInjector sets its presenter from
 * AgreementPresenterProvider and its view from LocationSourceFactory, and both are given the same
 * AgreementActivityModule. The module must reach the Builder through setModule before build, and
 * it then stays fixed in the Injector.
 */
package app.di;

import dagger.internal.Preconditions;

import agreement.AgreementActivityFieldSetter;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import app.di2.AgreementActivityModule;
import app.di2.AgreementPresenterProvider;
import app.di2.LocationSourceFactory;

public final class AgreementActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private AgreementActivityModule module;

    private Builder() {
    }

    public Builder setModule(AgreementActivityModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public AgreementActivityInjector build() {
      Preconditions.checkBuilderRequirement(module, AgreementActivityModule.class);
      return new Injector(module);
    }
  }

  private static final class Injector implements AgreementActivityInjector {
    private final Injector self = this;

    private final AgreementActivityModule component;

    private Injector(AgreementActivityModule component) {
      this.component = component;

    }

    /**
     * Each inject call asks both providers again with the stored module and writes the results
     * through AgreementActivityFieldSetter, presenter first. The same instance is returned
     * unchanged, and inject ignores the return value.
     */
    private AgreementActivity injectActivity(AgreementActivity instance) {
      AgreementActivityFieldSetter.setPresenter(instance, AgreementPresenterProvider.provide(component));
      AgreementActivityFieldSetter.setView(instance, LocationSourceFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(AgreementActivity instance) {
      injectActivity(instance);
    }

  }
}
