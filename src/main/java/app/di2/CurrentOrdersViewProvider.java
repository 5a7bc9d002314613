package app.di2;

import dagger.internal.Preconditions;

import orders.list.CurrentOrdersView;

/**
 * Gives the view that CurrentOrdersModule creates; never null.
 */
public final class CurrentOrdersViewProvider {
  private CurrentOrdersViewProvider() {
  }

  public static CurrentOrdersView provide(CurrentOrdersModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
