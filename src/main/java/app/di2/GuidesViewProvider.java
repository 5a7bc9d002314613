package app.di2;

import dagger.internal.Preconditions;

import guides2.GuidesView;

/**
 * Gives the presenter that GuidesModule creates; never null.
 */
public final class GuidesViewProvider {
  private GuidesViewProvider() {
  }

  public static GuidesView provide(GuidesModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
