package app.di2;

import dagger.internal.Preconditions;

import app.auth.AuthPhotoView;

/**
 * Gives the presenter that AuthModule2 creates; never null.
 */
public final class OrderFactory {
  private OrderFactory() {
  }

  public static AuthPhotoView provide(AuthModule2 module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
