package app.di2;

import dagger.internal.Preconditions;

import app.news.NewsListView;

/**
 * Gives the view that NewsModule creates; never null.
 */
public final class AddressFactory {
  private AddressFactory() {
  }

  public static NewsListView provide(NewsModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
