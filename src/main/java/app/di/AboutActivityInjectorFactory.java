/*
 * Builds an AboutActivityInjector that fills an AboutActivity's presenter and view from one
 * AboutActivityModule. A caller gets a Builder from builder(), passes the module to setModule,
 * then calls build. The resulting Injector keeps the module and, on each inject call, asks
 * SearchSettingsProvider and AddressDetailsProvider for values and hands them to
 * AboutActivityFieldSetter.
 */
package app.di;

import dagger.internal.Preconditions;

import about.AboutActivityFieldSetter;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import app.di2.AboutActivityModule;
import app.di2.AddressDetailsProvider;
import app.di2.SearchSettingsProvider;

public final class AboutActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private AboutActivityModule module;

    private Builder() {
    }

    public Builder setModule(AboutActivityModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public AboutActivityInjector build() {
      // Throws IllegalStateException here, before any Injector exists, if setModule was never
      // called, so inject never runs against a null module.
      Preconditions.checkBuilderRequirement(module, AboutActivityModule.class);
      return new Injector(module);
    }
  }

  private static final class Injector implements AboutActivityInjector {
    private final Injector self = this;

    private final AboutActivityModule component;

    private Injector(AboutActivityModule component) {
      this.component = component;

    }

    private AboutActivity injectActivity(AboutActivity instance) {
      AboutActivityFieldSetter.setPresenter(instance, SearchSettingsProvider.provide(component));
      AboutActivityFieldSetter.setView(instance, AddressDetailsProvider.provide(component));
      return instance;
    }

    @Override
    public void inject(AboutActivity instance) {
      injectActivity(instance);
    }

  }
}
