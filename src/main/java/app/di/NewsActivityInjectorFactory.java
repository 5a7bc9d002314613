/*
 * Creates a NewsActivityInjector that fills a NewsActivity from one NewsModule. After setModule
 * and build, the Injector holds the module. On each inject call it passes the module to
 * TariffFactory and AddressFactory, storing the first result as the view and the second as the
 * list view through NewsActivityBinder.
 */
package app.di;

import dagger.internal.Preconditions;

import app.news.NewsActivityBinder;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import app.di2.AddressFactory;
import app.di2.NewsModule;
import app.di2.TariffFactory;

public final class NewsActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private NewsModule module;

    private Builder() {
    }

    public NewsActivityInjector build() {
      // Throws IllegalStateException if no module was set before build.
      Preconditions.checkBuilderRequirement(module, NewsModule.class);
      return new Injector(module);
    }

    public Builder setModule(NewsModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }

  private static final class Injector implements NewsActivityInjector {
    private final Injector self = this;

    private final NewsModule component;

    private Injector(NewsModule component) {
      this.component = component;

    }

    private NewsActivity injectActivity(NewsActivity instance) {
      NewsActivityBinder.setView(instance, TariffFactory.provide(component));
      NewsActivityBinder.setListView(instance, AddressFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(NewsActivity instance) {
      injectActivity(instance);
    }

  }
}
