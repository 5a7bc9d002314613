package app.di2;

import dagger.internal.Preconditions;

import zaltanix.ZaltaNixView;

/**
 * Gives the view that BundlesHistoryModule creates; never null.
 */
public final class BundlesHistoryViewProvider {
  private BundlesHistoryViewProvider() {
  }

  public static ZaltaNixView provide(BundlesHistoryModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
