/*
 * Creates a GuidesActivityInjector that fills two fields of a GuidesActivity from one
 * GuidesModule. The module goes to the Builder's setModule, build checks it, and the Injector
 * keeps it. Each inject call passes the module to GuidesViewProvider and GuideScreenProvider and
 * writes the results with GuidesActivityFieldSetter.
 */
package app.di;

import dagger.internal.Preconditions;

import guides2.GuidesActivityFieldSetter;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import app.di2.GuideScreenProvider;
import app.di2.GuidesModule;
import app.di2.GuidesViewProvider;

public final class GuidesActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private GuidesModule module;

    private Builder() {
    }

    public GuidesActivityInjector build() {
      // An IllegalStateException here means setModule was never called.
      Preconditions.checkBuilderRequirement(module, GuidesModule.class);
      return new Injector(module);
    }

    public Builder setModule(GuidesModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }

  private static final class Injector implements GuidesActivityInjector {
    private final Injector self = this;

    private final GuidesModule component;

    private Injector(GuidesModule component) {
      this.component = component;

    }

    private GuidesActivity injectActivity(GuidesActivity instance) {
      // No presenter is set for this screen, and the guides view is written before the guide
      // screen.
      GuidesActivityFieldSetter.setGuidesView(instance, GuidesViewProvider.provide(component));
      GuidesActivityFieldSetter.setGuideScreen(instance, GuideScreenProvider.provide(component));
      return instance;
    }

    @Override
    public void inject(GuidesActivity instance) {
      injectActivity(instance);
    }

  }
}
