package app.di2;

import dagger.internal.Preconditions;

import addresses.presenter.FavoriteView2;

/**
 * Gives the view that FavoriteModule creates; never null.
 */
public final class SurveyFactory {
  private SurveyFactory() {
  }

  public static FavoriteView2 provide(FavoriteModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
