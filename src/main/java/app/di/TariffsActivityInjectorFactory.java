/*
 * Gives a TariffsActivityInjector around one TariffsModule. Each inject passes the module's
 * presenter and then its view to the activity through TariffsInjector. build needs the module set
 * first.
 */
package app.di;

import dagger.internal.Preconditions;

import app.di2.TariffsModule;
import app.tariffs.TariffsInjector;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

/**
 * Builds the injector of the tariffs screen around one TariffsModule.
 */
public final class TariffsActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private TariffsModule module;

    private Builder() {
    }

    public Builder module(TariffsModule module) {
      // A null module fails here with NullPointerException.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public TariffsActivityInjector build() {
      // Throws IllegalStateException if module was never called.
      Preconditions.checkBuilderRequirement(module, TariffsModule.class);
      return new Injector(module);
    }
  }

  private static final class Injector implements TariffsActivityInjector {
    private final TariffsModule module;

    private Injector(TariffsModule module) {
      this.module = module;
    }

    @Override
    public void inject(TariffsActivity instance) {
      // A null presenter throws NullPointerException, and the view step is then skipped.
      TariffsInjector.injectPresenter(instance, Preconditions.checkNotNullFromProvides(module.createPresenter()));
      // The object from createView is stored through injectWebHandler.
      TariffsInjector.injectWebHandler(instance, Preconditions.checkNotNullFromProvides(module.createView()));
    }
  }
}
