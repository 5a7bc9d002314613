package app.di2;

import dagger.internal.Preconditions;

import app.accounthistory.AccountHistoryView;

/**
 * Gives the view that BalanceDetailModule creates; never null.
 */
public final class AccountFactory {
  private AccountFactory() {
  }

  public static AccountHistoryView provide(BalanceDetailModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
