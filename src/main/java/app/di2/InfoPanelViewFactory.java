package app.di2;

import dagger.internal.Preconditions;

import app.ui.main_menu.InfoPanelView;

/**
 * Gives the view that UserInfoModule creates; never null.
 */
public final class InfoPanelViewFactory {
  private InfoPanelViewFactory() {
  }

  public static InfoPanelView provide(UserInfoModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
