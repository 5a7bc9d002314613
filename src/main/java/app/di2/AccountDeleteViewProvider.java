package app.di2;

import dagger.internal.Preconditions;

import accountdelete.AccountDeleteView;

/**
 * Gives the view that AccountDeleteModule creates; never null.
 */
public final class AccountDeleteViewProvider {
  private AccountDeleteViewProvider() {
  }

  public static AccountDeleteView provide(AccountDeleteModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
