package app.di2;

import dagger.internal.Preconditions;

import addcard.AddCardContract;

/**
 * Gives the presenter that AddCardComponentModule creates; never null.
 */
public final class AddCardPresenterProvider {
  private AddCardPresenterProvider() {
  }

  public static AddCardContract provide(AddCardComponentModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
