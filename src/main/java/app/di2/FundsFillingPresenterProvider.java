package app.di2;

import dagger.internal.Preconditions;

import app.ui.funds.FundsFillingPresenter;

/**
 * Gives the presenter that FundsFillingModule creates; never null.
 */
public final class FundsFillingPresenterProvider {
  private FundsFillingPresenterProvider() {
  }

  public static FundsFillingPresenter provide(FundsFillingModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
