/*
 * Builds a GeoserviceInjector that fills a GeoserviceProvider through
 * GeoserviceClientBinder.bindHttpClient using one HttpClientModule. The module reaches the Builder
 * through httpClientModule, and build confirms that it was set. The Injector then passes the
 * module to HttpClientFactory on each inject call and binds the result to the target.
 */
package app.di;

import dagger.internal.Preconditions;

import geoservice.GeoserviceClientBinder;
import geoservice.GeoserviceProvider;
import app.di2.HttpClientFactory;
import app.di2.HttpClientModule;

public final class ServiceInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private HttpClientModule module;

    private Builder() {
    }

    public GeoserviceInjector build() {
      // Throws IllegalStateException if httpClientModule was not called first.
      Preconditions.checkBuilderRequirement(module, HttpClientModule.class);
      return new Injector(module);
    }

    public Builder httpClientModule(HttpClientModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }

  private static final class Injector implements GeoserviceInjector {
    private final Injector self = this;

    private final HttpClientModule component;

    private Injector(HttpClientModule component) {
      this.component = component;

    }

    private GeoserviceProvider injectTarget(GeoserviceProvider instance) {
      GeoserviceClientBinder.bindHttpClient(instance, HttpClientFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(GeoserviceProvider instance) {
      injectTarget(instance);
    }

  }
}
