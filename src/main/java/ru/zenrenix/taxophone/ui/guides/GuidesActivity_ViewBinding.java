/*
 * Binds the single content container of a GuidesActivity from a source view by resource id, and
 * unbind nulls it; the binder holds its target only until the first unbind, after which another
 * call throws.
 */
package ru.zenrenix.taxophone.ui.guides;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import binding.ViewFinder;

public final class GuidesActivity_ViewBinding implements Unbinder {
  private GuidesActivity target;

  public GuidesActivity_ViewBinding(GuidesActivity target, View source) {
    this.target = target;

    target.container = ViewFinder.findViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    GuidesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
  }
}
