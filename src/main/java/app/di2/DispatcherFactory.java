package app.di2;

import dagger.internal.Preconditions;

import ui.ImageViewerContract;

/**
 * Gives the presenter that MediaViewerModule creates; never null.
 */
public final class DispatcherFactory {
  private DispatcherFactory() {
  }

  public static ImageViewerContract provide(MediaViewerModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
