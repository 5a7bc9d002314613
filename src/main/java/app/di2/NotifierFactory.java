package app.di2;

import dagger.internal.Preconditions;

import ui.ImageViewerView;

/**
 * Gives the view that MediaViewerModule creates; never null.
 */
public final class NotifierFactory {
  private NotifierFactory() {
  }

  public static ImageViewerView provide(MediaViewerModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
