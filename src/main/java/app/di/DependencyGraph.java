/*
 * Gives a JcDataInjector that holds one OkHttpBuilderHolder. Its inject hands a builder from that
 * holder to a PushApiProvider through PushApiInjector.setClient. The builder must receive the
 * holder before build.
 */
package app.di;

import dagger.internal.Preconditions;

import app.di2.OkHttpBuilderHolder;
import push3.PushApiInjector;
import push3.PushApiProvider;

/**
 * Builds the injector that gives the push service provider its OkHttp client builder.
 */
public final class DependencyGraph {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private OkHttpBuilderHolder okHttpBuilderHolder;

    private Builder() {
    }

    public Builder okHttpBuilderHolder(OkHttpBuilderHolder okHttpBuilderHolder) {
      // A null holder fails here with NullPointerException.
      this.okHttpBuilderHolder = Preconditions.checkNotNull(okHttpBuilderHolder);
      return this;
    }

    public JcDataInjector build() {
      // Throws IllegalStateException if okHttpBuilderHolder was never called.
      Preconditions.checkBuilderRequirement(okHttpBuilderHolder, OkHttpBuilderHolder.class);
      return new Injector(okHttpBuilderHolder);
    }
  }

  private static final class Injector implements JcDataInjector {
    private final OkHttpBuilderHolder holder;

    private Injector(OkHttpBuilderHolder holder) {
      this.holder = holder;
    }

    /**
     * Each inject asks the holder for a new builder.
     */
    @Override
    public void inject(PushApiProvider instance) {
      // If createBuilder returns null, NullPointerException is thrown and setClient is not called.
      PushApiInjector.setClient(instance, Preconditions.checkNotNullFromProvides(holder.createBuilder()));
    }
  }
}
