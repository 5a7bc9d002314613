package app.di2;

import dagger.internal.Preconditions;

import app.accounthistory.BalanceDetailView2;

/**
 * Gives the presenter that BalanceDetailModule creates; never null.
 */
public final class PlaceFactory {
  private PlaceFactory() {
  }

  public static BalanceDetailView2 provide(BalanceDetailModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
