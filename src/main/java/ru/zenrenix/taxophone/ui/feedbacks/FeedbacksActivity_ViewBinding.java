/*
 * Binds a FeedbacksActivity's top bar and content container from a source view by resource id, and
 * unbind sets both fields back to null; the held target is cleared first, so a second unbind
 * throws IllegalStateException.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import binding.ViewFinder;

public final class FeedbacksActivity_ViewBinding implements Unbinder {
  private FeedbacksActivity target;

  public FeedbacksActivity_ViewBinding(FeedbacksActivity target, View source) {
    this.target = target;

    target.topBarView = ViewFinder.findViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = ViewFinder.findViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    FeedbacksActivity target = this.target;
    // Reached on a repeated call, after the first unbind has already set this.target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarView = null;
    target.container = null;
  }
}
