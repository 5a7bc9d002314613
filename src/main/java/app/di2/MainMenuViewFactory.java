package app.di2;

import dagger.internal.Preconditions;

import app.ui.main_menu.MainMenuView;

/**
 * Gives the presenter that UserInfoModule creates; never null.
 */
public final class MainMenuViewFactory {
  private MainMenuViewFactory() {
  }

  public static MainMenuView provide(UserInfoModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
