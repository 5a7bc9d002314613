package app.di2;

import dagger.internal.Preconditions;

import about.AboutView;

/**
 * Gives the view that AboutActivityModule creates; never null.
 */
public final class AddressDetailsProvider {
  private AddressDetailsProvider() {
  }

  public static AboutView provide(AboutActivityModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
