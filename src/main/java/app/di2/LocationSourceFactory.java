package app.di2;

import dagger.internal.Preconditions;

import agreement.AgreementViewContract;

/**
 * Gives the view that AgreementActivityModule creates; never null.
 */
public final class LocationSourceFactory {
  private LocationSourceFactory() {
  }

  public static AgreementViewContract provide(AgreementActivityModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
