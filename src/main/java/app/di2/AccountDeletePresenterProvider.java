package app.di2;

import dagger.internal.Preconditions;

import accountdelete.AccountDeletePresenter;

/**
 * Gives the presenter that AccountDeleteModule creates; never null.
 */
public final class AccountDeletePresenterProvider {
  private AccountDeletePresenterProvider() {
  }

  public static AccountDeletePresenter provide(AccountDeleteModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
