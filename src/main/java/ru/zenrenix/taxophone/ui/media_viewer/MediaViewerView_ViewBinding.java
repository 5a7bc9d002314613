/*
 * Binds the five views of a MediaViewerView from a source view: a RecyclerView for the images, the
 * root layout, an empty-list message, and a frame together with a TouchImageView for a single
 * image. Fields are filled by resource id in the constructor and reset to null in unbind, which
 * works once per binder.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TouchImageView;

import binding.ViewFinder;

public final class MediaViewerView_ViewBinding implements Unbinder {
  private MediaViewerView target;

  public MediaViewerView_ViewBinding(MediaViewerView target, View source) {
    this.target = target;

    target.recycler = ViewFinder.findViewAsType(source, R.id.media_viewer_images_recycler, "field 'recycler'", RecyclerView.class);
    target.rootLayout = ViewFinder.findViewAsType(source, R.id.media_viewer_root_view, "field 'rootLayout'", ConstraintLayout.class);
    target.emptyListTextView = ViewFinder.findViewAsType(source, R.id.media_viewer_empty_msg, "field 'emptyListTextView'", TextView.class);
    // The frame and the TouchImageView are bound as separate fields, so code can address the
    // container and the image view independently.
    target.singleImageContainer = ViewFinder.findViewAsType(source, R.id.media_viewer_images_image_container, "field 'singleImageContainer'", FrameLayout.class);
    target.singleImageView = ViewFinder.findViewAsType(source, R.id.media_viewer_images_image, "field 'singleImageView'", TouchImageView.class);
  }

  @Override
  public void unbind() {
    MediaViewerView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recycler = null;
    target.rootLayout = null;
    target.emptyListTextView = null;
    target.singleImageContainer = null;
    target.singleImageView = null;
  }
}
