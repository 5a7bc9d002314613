package app.di2;

import dagger.internal.Preconditions;

import family.FamilyPresenter;

/**
 * Gives the presenter that FamilyModule creates; never null.
 */
public final class ProfileFactory {
  private ProfileFactory() {
  }

  public static FamilyPresenter provide(FamilyModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
