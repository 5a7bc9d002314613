/*
 * Stores TariffsActivity's root layout, content container and TopBarView, all found under the
 * given source view, in the activity's fields. It does this once, in the constructor, and unbind()
 * nulls the same fields. The binder holds the activity until then, and only one unbind() is
 * allowed.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Binds the views of R.layout.activity_tariffs into the activity fields of TariffsActivity;
 * unbind() clears them.
 */
public final class TariffsActivity_ViewBinding implements Unbinder {
  private TariffsActivity target;

  public TariffsActivity_ViewBinding(TariffsActivity target, View source) {
    this.target = target;

    // The lookup throws, naming 'rootView', if R.id.screen_root is missing under source or is not
    // a ConstraintLayout.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.screen_root, "field 'rootView'", ConstraintLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", ViewGroup.class);
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.top_bar_view, "field 'topBarView'", TopBarView.class);
  }

  @Override
  public void unbind() {
    TariffsActivity target = this.target;
    // The second call finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.container = null;
    target.topBarView = null;
  }
}
