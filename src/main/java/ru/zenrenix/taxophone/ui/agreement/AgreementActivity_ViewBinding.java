/*
 * Binds an AgreementActivity's top bar, content container and screen root to views under source,
 * and nulls all three in unbind.
 */
package ru.zenrenix.taxophone.ui.agreement;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class AgreementActivity_ViewBinding implements Unbinder {
  private AgreementActivity target;

  public AgreementActivity_ViewBinding(AgreementActivity target, View source) {
    this.target = target;

    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    // Typed only as ViewGroup, so any layout class under screen_root passes, unlike the
    // ConstraintLayout cast that AuthActivity_ViewBinding needs for the same id.
    target.rootViewGroup = Utils.findRequiredViewAsType(source, R.id.screen_root, "field 'rootViewGroup'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    AgreementActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeat call throws above.
    this.target = null;

    target.topBarView = null;
    target.container = null;
    target.rootViewGroup = null;
  }
}
