/*
 * Produces a BundlesHistoryScreenInjector that fills a BundlesHistoryActivity's presenter and
 * view. The Builder holds one BundlesHistoryModule, reachable through setModule or its alias
 * bundlesHistoryModule, and build requires it. On every inject call the Injector passes the module
 * to CallFactory for the presenter and to BundlesHistoryViewProvider for the view, writing both
 * through the static setters of BundlesHistoryActivityInjector.
 */
package app.di;

import dagger.internal.Preconditions;

import zaltanix.BundlesHistoryActivityInjector;
import ru.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity;
import app.di2.BundlesHistoryModule;
import app.di2.BundlesHistoryViewProvider;
import app.di2.CallFactory;

public final class BundlesHistoryActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private BundlesHistoryModule module;

    private Builder() {
    }

    public BundlesHistoryScreenInjector build() {
      // Throws IllegalStateException if neither module setter ran before build.
      Preconditions.checkBuilderRequirement(module, BundlesHistoryModule.class);
      return new Injector(module);
    }

    public Builder setModule(BundlesHistoryModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    /**
     * Delegates to setModule, so it shares the same null check.
     */
    public Builder bundlesHistoryModule(BundlesHistoryModule module) {
      return setModule(module);
    }
  }

  private static final class Injector implements BundlesHistoryScreenInjector {
    private final Injector self = this;

    private final BundlesHistoryModule component;

    private Injector(BundlesHistoryModule component) {
      this.component = component;

    }

    private BundlesHistoryActivity injectActivity(BundlesHistoryActivity instance) {
      BundlesHistoryActivityInjector.setPresenter(instance, CallFactory.provide(component));
      BundlesHistoryActivityInjector.setView(instance, BundlesHistoryViewProvider.provide(component));
      return instance;
    }

    @Override
    public void inject(BundlesHistoryActivity instance) {
      injectActivity(instance);
    }

  }
}
