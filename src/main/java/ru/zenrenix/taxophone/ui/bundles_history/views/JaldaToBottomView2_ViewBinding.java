/*
 * Butter Knife binding for JaldaToBottomView2: the constructor takes four views from source by id
 * and stores them in the target. unbind() clears the target reference and then all four fields, so
 * a second call throws.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views;

import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_bundle_bottom_view into the view fields of JaldaToBottomView2;
 * unbind() clears them.
 */
public final class JaldaToBottomView2_ViewBinding implements Unbinder {
  private JaldaToBottomView2 target;

  public JaldaToBottomView2_ViewBinding(JaldaToBottomView2 target, View source) {
    this.target = target;

    // cancelButton, driverCallButton and backHistoryButton are looked up as ConstraintLayout, so
    // the layout must use ConstraintLayout under these ids or the type check throws.
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancel_button, "field 'cancelButton'", ConstraintLayout.class);
    target.driverCallButton = Utils.findRequiredViewAsType(source, R.id.driver_call_button, "field 'driverCallButton'", ConstraintLayout.class);
    // closeAttrsButton is the only one of the four typed as Button.
    target.closeAttrsButton = Utils.findRequiredViewAsType(source, R.id.close_attrs_button, "field 'closeAttrsButton'", Button.class);
    target.backHistoryButton = Utils.findRequiredViewAsType(source, R.id.back_history_button, "field 'backHistoryButton'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    JaldaToBottomView2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cancelButton = null;
    target.driverCallButton = null;
    target.closeAttrsButton = null;
    target.backHistoryButton = null;
  }
}
