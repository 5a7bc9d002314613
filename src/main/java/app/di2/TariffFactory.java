package app.di2;

import dagger.internal.Preconditions;

import app.news.NewsView2;

/**
 * Gives the presenter that NewsModule creates; never null.
 */
public final class TariffFactory {
  private TariffFactory() {
  }

  public static NewsView2 provide(NewsModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
