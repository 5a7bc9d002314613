/*
 * Contract for filling a MediaViewerActivity's fields after it is constructed.
 */
package app.di;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

public interface MediaViewerActivityInjector {
  void inject(MediaViewerActivity instance);
}
