/*
 * Setup runs builder(), then configModule with a non-null ConfigModule, then build. The Injector
 * keeps that module, and each inject call asks ConfigFactory for a value with it and writes that
 * value through AllaLinApiInjector.setClientBuilder. The target is returned unchanged.
 */
package app.di;

import dagger.internal.Preconditions;

import allalin.AllaLinApiInjector;
import allalin.AllaLinApiProvider;
import app.di2.ConfigFactory;
import app.di2.ConfigModule;

/**
 * Builds an ObjectInjector that supplies a client builder from a ConfigModule to
 * AllaLinApiProvider.
 */
public final class ObjectInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ConfigModule module;

    private Builder() {
    }

    public ObjectInjector build() {
      // An IllegalStateException here means configModule was never called.
      Preconditions.checkBuilderRequirement(module, ConfigModule.class);
      return new Injector(module);
    }

    public Builder configModule(ConfigModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }

  private static final class Injector implements ObjectInjector {
    private final Injector self = this;

    private final ConfigModule component;

    private Injector(ConfigModule component) {
      this.component = component;

    }

    private AllaLinApiProvider injectTarget(AllaLinApiProvider instance) {
      // ConfigFactory.provide runs again on every inject call.
      AllaLinApiInjector.setClientBuilder(instance, ConfigFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(AllaLinApiProvider instance) {
      injectTarget(instance);
    }

  }
}
