/*
 * Butter Knife binding for BundlesHistoryMainView: the constructor resolves six views from source
 * by id, casting five of them to their declared types, and writes them into the view's fields.
 * unbind() clears the binding's own reference first and then every one of those fields.
 */
package ru.zenrenix.taxophone.ui.bundles_history;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Binds the views of R.layout.layout_bundles_history_view into the view fields of
 * BundlesHistoryMainView; unbind() clears them.
 */
public final class BundlesHistoryMainView_ViewBinding implements Unbinder {
  private BundlesHistoryMainView target;

  public BundlesHistoryMainView_ViewBinding(BundlesHistoryMainView target, View source) {
    this.target = target;

    // Each required lookup throws an IllegalStateException naming the quoted field when the id is
    // missing from source or the view has another type, so the layout must already be inflated
    // into source before this constructor runs.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.bundles_history_root_view, "field 'rootView'", ConstraintLayout.class);
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.bundles_history_top_bar, "field 'topBarView'", TopBarView.class);
    target.containerFrameLayout = Utils.findRequiredViewAsType(source, R.id.bundles_history_container_frame_layout, "field 'containerFrameLayout'", FrameLayout.class);
    target.waitProgress = Utils.findRequiredViewAsType(source, R.id.wait_progress, "field 'waitProgress'", ProgressBar.class);
    // whiteFlapView is taken as a plain View, so any view type under this id is accepted.
    target.whiteFlapView = Utils.findRequiredView(source, R.id.white_flap_view, "field 'whiteFlapView'");
    target.emptyHistoryTextView = Utils.findRequiredViewAsType(source, R.id.empty_history_text_view, "field 'emptyHistoryTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    BundlesHistoryMainView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so a repeated call stops at the null
    // check above.
    this.target = null;

    target.rootView = null;
    target.topBarView = null;
    target.containerFrameLayout = null;
    target.waitProgress = null;
    target.whiteFlapView = null;
    target.emptyHistoryTextView = null;
  }
}
