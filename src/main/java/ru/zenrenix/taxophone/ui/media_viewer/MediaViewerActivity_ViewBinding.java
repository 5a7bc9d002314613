/*
 * Binds a MediaViewerActivity's top bar and content container from a source view by resource id,
 * the same two ids the feedbacks and funds screens use. unbind nulls both fields and can be called
 * only once.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import binding.ViewFinder;

public final class MediaViewerActivity_ViewBinding implements Unbinder {
  private MediaViewerActivity target;

  public MediaViewerActivity_ViewBinding(MediaViewerActivity target, View source) {
    this.target = target;

    target.topBarView = ViewFinder.findViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = ViewFinder.findViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    MediaViewerActivity target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarView = null;
    target.container = null;
  }
}
