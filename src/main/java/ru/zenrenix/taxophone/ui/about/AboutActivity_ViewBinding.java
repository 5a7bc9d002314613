/*
 * Binds the about screen's root layout, top bar and content container from a given view into an
 * AboutActivity's fields, and clears them again on unbind.
 */
package ru.zenrenix.taxophone.ui.about;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import binding.ViewFinder;

public final class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  public AboutActivity_ViewBinding(AboutActivity target, View view) {
    this.target = target;

    // Each lookup passes a description that names the target field.
    target.rootView = ViewFinder.findRequiredView(view, R.id.screen_root, "field 'rootView'", ConstraintLayout.class);
    target.topBarView = ViewFinder.findRequiredView(view, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = ViewFinder.findRequiredView(view, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // Clearing the reference first makes a second unbind throw instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.topBarView = null;
    target.container = null;
  }
}
