/*
 * Butter Knife binding for BundlesHistoryListView, reached from ButterKnife.bind(this) in that
 * view's init. It writes the SwipeRefreshLayout and RecyclerView into the view's lateinit
 * properties, and unbind() sets them back to null.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_bundles_history_list into the view fields of
 * BundlesHistoryListView; unbind() clears them.
 */
public final class BundlesHistoryListView_ViewBinding implements Unbinder {
  private BundlesHistoryListView target;

  public BundlesHistoryListView_ViewBinding(BundlesHistoryListView target, View source) {
    this.target = target;

    // These writes go straight to the lateinit backing fields; after unbind(), reading either
    // property from Kotlin throws UninitializedPropertyAccessException.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.bundles_history_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.bundles_history_list, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    BundlesHistoryListView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.recyclerView = null;
  }
}
