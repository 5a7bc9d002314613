/*
 * Creates a FamilyActivityInjector that fills a FamilyActivity through FamilyActivityBinder using
 * one FamilyModule. The module is handed to the Builder's setModule, build verifies that it was
 * given, and the Injector stores it for all later inject calls.
 */
package app.di;

import dagger.internal.Preconditions;

import family.FamilyActivityBinder;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import app.di2.FamilyModule;
import app.di2.LoggerFactory;
import app.di2.ProfileFactory;

public final class FamilyActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private FamilyModule module;

    private Builder() {
    }

    public Builder setModule(FamilyModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public FamilyActivityInjector build() {
      // Throws IllegalStateException when no module was set.
      Preconditions.checkBuilderRequirement(module, FamilyModule.class);
      return new Injector(module);
    }
  }

  private static final class Injector implements FamilyActivityInjector {
    private final Injector self = this;

    private final FamilyModule component;

    private Injector(FamilyModule component) {
      this.component = component;

    }

    private FamilyActivity injectActivity(FamilyActivity instance) {
      // bindView receives the ProfileFactory value and bindScreen the LoggerFactory value, and
      // both factories get the stored module on each call.
      FamilyActivityBinder.bindView(instance, ProfileFactory.provide(component));
      FamilyActivityBinder.bindScreen(instance, LoggerFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(FamilyActivity instance) {
      injectActivity(instance);
    }

  }
}
