package app.di2;

import dagger.internal.Preconditions;

import guides2.GuideScreen;

/**
 * Gives the view that GuidesModule creates; never null.
 */
public final class GuideScreenProvider {
  private GuideScreenProvider() {
  }

  public static GuideScreen provide(GuidesModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
