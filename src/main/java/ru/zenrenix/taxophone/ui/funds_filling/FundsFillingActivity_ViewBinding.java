/*
 * Binds six views of a FundsFillingActivity from a source view: the screen root, the top bar, the
 * content container, a shadow view, a transfer progress bar and its wait message. unbind nulls the
 * same six fields on the target after dropping its own reference to it.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import binding.ViewFinder;

public final class FundsFillingActivity_ViewBinding implements Unbinder {
  private FundsFillingActivity target;

  public FundsFillingActivity_ViewBinding(FundsFillingActivity target, View source) {
    this.target = target;

    target.rootView = ViewFinder.findViewAsType(source, R.id.screen_root, "field 'rootView'", ConstraintLayout.class);
    target.topBarView = ViewFinder.findViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = ViewFinder.findViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    // Looked up without a class argument, unlike the other fields, so the shadow is bound as a
    // plain View and no narrower type is asked of it.
    target.shadow = ViewFinder.findView(source, R.id.funds_filling_shadow, "field 'shadow'");
    target.progress = ViewFinder.findViewAsType(source, R.id.funds_filling_transfer_progress, "field 'progress'", ProgressBar.class);
    target.waitMsg = ViewFinder.findViewAsType(source, R.id.funds_filling_transfer_progress_msg, "field 'waitMsg'", TextView.class);
  }

  @Override
  public void unbind() {
    FundsFillingActivity target = this.target;
    // Throws on a second unbind, since the first one has already set this.target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.topBarView = null;
    target.container = null;
    target.shadow = null;
    target.progress = null;
    target.waitMsg = null;
  }
}
