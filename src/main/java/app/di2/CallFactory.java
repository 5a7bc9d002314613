package app.di2;

import dagger.internal.Preconditions;

import zaltanix.BundlesHistoryPresenter;

/**
 * Gives the presenter that BundlesHistoryModule creates; never null.
 */
public final class CallFactory {
  private CallFactory() {
  }

  public static BundlesHistoryPresenter provide(BundlesHistoryModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
