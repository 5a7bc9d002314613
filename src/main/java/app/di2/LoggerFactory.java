package app.di2;

import dagger.internal.Preconditions;

import family.FamilyView2;

/**
 * Gives the view that FamilyModule creates; never null.
 */
public final class LoggerFactory {
  private LoggerFactory() {
  }

  public static FamilyView2 provide(FamilyModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
