package app.di2;

import dagger.internal.Preconditions;

import addresses.presenter.FavoritePresenter;

/**
 * Gives the presenter that FavoriteModule creates; never null.
 */
public final class CarFactory {
  private CarFactory() {
  }

  public static FavoritePresenter provide(FavoriteModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
