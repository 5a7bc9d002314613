package app.di2;

import dagger.internal.Preconditions;

import about.AboutPresenter;

/**
 * Gives the presenter that AboutActivityModule creates; never null.
 */
public final class SearchSettingsProvider {
  private SearchSettingsProvider() {
  }

  public static AboutPresenter provide(AboutActivityModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
