/*
 * Binds an AuthActivity's top bar, content container and screen root to views found under source,
 * and drops them in unbind.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class AuthActivity_ViewBinding implements Unbinder {
  private AuthActivity target;

  public AuthActivity_ViewBinding(AuthActivity target, View source) {
    this.target = target;

    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    // Requires the view under screen_root to be a ConstraintLayout, whereas
    // AgreementActivity_ViewBinding accepts any ViewGroup under that id.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.screen_root, "field 'rootView'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    AuthActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling this.target first marks the binding as spent, so any later call hits the exception
    // above.
    this.target = null;

    target.topBarView = null;
    target.container = null;
    target.rootView = null;
  }
}
