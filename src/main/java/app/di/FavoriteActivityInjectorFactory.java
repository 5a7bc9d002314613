/*
 * Builds a FavoriteActivityInjector from one FavoriteModule. The Builder accepts the module
 * through setModule or its alias favoriteModule, and build insists that it is present. Each inject
 * call on the resulting Injector writes CarFactory's value as the presenter and SurveyFactory's
 * value as the view of a FavoriteActivity, via FavoriteActivityFieldSetter.
 */
package app.di;

import dagger.internal.Preconditions;

import addresses.presenter.FavoriteActivityFieldSetter;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import app.di2.CarFactory;
import app.di2.FavoriteModule;
import app.di2.SurveyFactory;

public final class FavoriteActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private FavoriteModule module;

    private Builder() {
    }

    public FavoriteActivityInjector build() {
      // An IllegalStateException here means no module setter was called.
      Preconditions.checkBuilderRequirement(module, FavoriteModule.class);
      return new Injector(module);
    }

    public Builder setModule(FavoriteModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    /**
     * Works the same as setModule, including its null check, and calling either setter again
     * replaces the stored module.
     */
    public Builder favoriteModule(FavoriteModule module) {
      return setModule(module);
    }
  }

  private static final class Injector implements FavoriteActivityInjector {
    private final Injector self = this;

    private final FavoriteModule component;

    private Injector(FavoriteModule component) {
      this.component = component;

    }

    private FavoriteActivity injectActivity(FavoriteActivity instance) {
      FavoriteActivityFieldSetter.setPresenter(instance, CarFactory.provide(component));
      FavoriteActivityFieldSetter.setView(instance, SurveyFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(FavoriteActivity instance) {
      injectActivity(instance);
    }

  }
}
