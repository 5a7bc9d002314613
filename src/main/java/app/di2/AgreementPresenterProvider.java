package app.di2;

import dagger.internal.Preconditions;

import agreement.AgreementPresenter;

/**
 * Gives the presenter that AgreementActivityModule creates; never null.
 */
public final class AgreementPresenterProvider {
  private AgreementPresenterProvider() {
  }

  public static AgreementPresenter provide(AgreementActivityModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
