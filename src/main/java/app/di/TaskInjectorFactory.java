/*
 * Creates a TaskInjector that sets a Task's token from one AuthModule. The Builder takes the
 * module through setModule, and build requires it. Each inject call on the Injector passes the
 * module to AuthTokenFactory and writes the result with TaskFieldSetter.setToken.
 */
package app.di;

import dagger.internal.Preconditions;

import tc.Task;
import tc.TaskFieldSetter;
import app.di2.AuthModule;
import app.di2.AuthTokenFactory;

public final class TaskInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private AuthModule module;

    private Builder() {
    }

    public TaskInjector build() {
      // A missing module fails here with IllegalStateException.
      Preconditions.checkBuilderRequirement(module, AuthModule.class);
      return new Injector(module);
    }

    public Builder setModule(AuthModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }

  private static final class Injector implements TaskInjector {
    private final Injector self = this;

    private final AuthModule component;

    private Injector(AuthModule component) {
      this.component = component;

    }

    private Task injectTarget(Task instance) {
      TaskFieldSetter.setToken(instance, AuthTokenFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(Task instance) {
      injectTarget(instance);
    }

  }
}
