package app.di2;

import dagger.internal.Preconditions;

import addcard.AddCardContractView;

/**
 * Gives the view that AddCardComponentModule creates; never null.
 */
public final class AddCardViewProvider {
  private AddCardViewProvider() {
  }

  public static AddCardContractView provide(AddCardComponentModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
