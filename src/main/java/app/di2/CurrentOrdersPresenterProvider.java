package app.di2;

import dagger.internal.Preconditions;

import orders.list.CurrentOrdersPresenter;

/**
 * Gives the presenter that CurrentOrdersModule creates; never null.
 */
public final class CurrentOrdersPresenterProvider {
  private CurrentOrdersPresenterProvider() {
  }

  public static CurrentOrdersPresenter provide(CurrentOrdersModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
