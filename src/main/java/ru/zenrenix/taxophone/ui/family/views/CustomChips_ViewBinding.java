/*
 * Binds a single LinearLayout into CustomChips on construction and nulls it on unbind. A repeated
 * unbind throws.
 */
package ru.zenrenix.taxophone.ui.family.views;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import binding.ViewFinder;

public final class CustomChips_ViewBinding implements Unbinder {
  private CustomChips target;

  public CustomChips_ViewBinding(CustomChips target, View source) {
    this.target = target;

    // R.id.root_view is also looked up by other bindings with other types. The search starts at
    // this source, and here the view found is expected to be a LinearLayout.
    target.rootView = ViewFinder.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    CustomChips target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
