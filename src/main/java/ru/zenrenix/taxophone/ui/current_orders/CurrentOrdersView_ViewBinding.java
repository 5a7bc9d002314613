/*
 * Wires nine views found under a given root into a CurrentOrdersView. The constructor looks each
 * one up by resource id and assigns it to the matching field of the target, passing a string that
 * names that field. Unbind nulls the same fields and releases the target. Calling unbind a second
 * time throws IllegalStateException.
 */
package ru.zenrenix.taxophone.ui.current_orders;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.family.views.CustomChips;

import binding.ViewFinder;

public final class CurrentOrdersView_ViewBinding implements Unbinder {
  /**
   * Holds the bound view until unbind and is null afterwards, which is the state the repeat-unbind
   * check tests.
   */
  private CurrentOrdersView target;

  public CurrentOrdersView_ViewBinding(CurrentOrdersView target, View source) {
    this.target = target;

    target.rootView = ViewFinder.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", ConstraintLayout.class);
    target.tabLayoutView = ViewFinder.findRequiredViewAsType(source, R.id.header_tab, "field 'tabLayoutView'", TabLayout.class);
    target.filterChips = ViewFinder.findRequiredViewAsType(source, R.id.filter_chips, "field 'filterChips'", CustomChips.class);
    target.recyclerView = ViewFinder.findRequiredViewAsType(source, R.id.orders_recycler, "field 'recyclerView'", RecyclerView.class);
    target.emptyMessageView = ViewFinder.findRequiredViewAsType(source, R.id.orders_list_empty, "field 'emptyMessageView'", TextView.class);
    target.waitProgress = ViewFinder.findRequiredViewAsType(source, R.id.progress, "field 'waitProgress'", ProgressBar.class);
    // This lookup takes no type argument, so this field and actionButtonShadow receive a plain
    // View.
    target.whiteBackgroundView = ViewFinder.findRequiredView(source, R.id.transparent_white_background, "field 'whiteBackgroundView'");
    target.actionButton = ViewFinder.findRequiredViewAsType(source, R.id.new_order_button, "field 'actionButton'", Button.class);
    target.actionButtonShadow = ViewFinder.findRequiredView(source, R.id.new_order_button_shadow, "field 'actionButtonShadow'");
  }

  @Override
  public void unbind() {
    CurrentOrdersView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field set in the constructor is nulled here, so a view added to or removed from the
    // constructor needs the same change in this list.
    target.rootView = null;
    target.tabLayoutView = null;
    target.filterChips = null;
    target.recyclerView = null;
    target.emptyMessageView = null;
    target.waitProgress = null;
    target.whiteBackgroundView = null;
    target.actionButton = null;
    target.actionButtonShadow = null;
  }
}
