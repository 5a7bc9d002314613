package app.di2;

import dagger.internal.Preconditions;

import app.ui.funds.FundsFillingView2;

/**
 * Gives the view that FundsFillingModule creates; never null.
 */
public final class FundsFillingViewProvider {
  private FundsFillingViewProvider() {
  }

  public static FundsFillingView2 provide(FundsFillingModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
