package app.di2;

import dagger.internal.Preconditions;

import app.auth.AuthView2;

/**
 * Gives the view that AuthModule2 creates; never null.
 */
public final class VehicleFactory {
  private VehicleFactory() {
  }

  public static AuthView2 provide(AuthModule2 module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
