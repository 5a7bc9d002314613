/*
 * Binds the container, root ConstraintLayout and top bar of a SettingsActivity from a source view
 * and nulls them in unbind(), which may run only once.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Binds the views of R.layout.activity_tariffs into the activity fields of SettingsActivity;
 * unbind() clears them.
 */
public final class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", ViewGroup.class);
    // These two ids are the camel-case R.id.rootView and R.id.topBarView, not the top_bar_view id
    // that the privacy policy and language activities use. The settings layout must declare them
    // under these names.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", ConstraintLayout.class);
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.topBarView, "field 'topBarView'", TopBarView.class);
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.rootView = null;
    target.topBarView = null;
  }
}
