/*
 * Looks up SharingActivity's root layout, content container and close icon under the given source
 * view and stores them in the activity's fields, all in the constructor. unbind() later nulls the
 * same three fields. The binder keeps a reference to the activity until unbind(), so the fields
 * are usable from construction until that call.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.activity_sharing into the activity fields of SharingActivity;
 * unbind() clears them.
 */
public final class SharingActivity_ViewBinding implements Unbinder {
  private SharingActivity target;

  public SharingActivity_ViewBinding(SharingActivity target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the quoted field if the id is absent under source or
    // the view is not of the given class, so a layout without these ids fails here.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.sharing_root, "field 'rootView'", ConstraintLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.sharing_container, "field 'container'", ViewGroup.class);
    target.closeImageView = Utils.findRequiredViewAsType(source, R.id.sharing_close, "field 'closeImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    SharingActivity target = this.target;
    // Clearing target before the fields makes a second unbind() throw instead of silently nulling
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.container = null;
    target.closeImageView = null;
  }
}
