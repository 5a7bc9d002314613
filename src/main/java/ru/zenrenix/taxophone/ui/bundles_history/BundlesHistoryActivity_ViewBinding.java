/*
 * Butter Knife binding for BundlesHistoryActivity: the constructor finds one required ViewGroup in
 * source and stores it in the activity's container field, and unbind() drops both references.
 */
package ru.zenrenix.taxophone.ui.bundles_history;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.activity_favorite_new into the activity fields of
 * BundlesHistoryActivity; unbind() clears them.
 */
public final class BundlesHistoryActivity_ViewBinding implements Unbinder {
  private BundlesHistoryActivity target;

  public BundlesHistoryActivity_ViewBinding(BundlesHistoryActivity target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.content_for_fragment, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    BundlesHistoryActivity target = this.target;
    // A second unbind() finds the target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
  }
}
