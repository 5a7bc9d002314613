/*
 * Butter Knife binding for OrdersHistoryMainView: the constructor pulls five views out of source
 * by their orders_history_view ids and hands them to the target, and unbind() clears them.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_orders_history_main_view into the view fields of
 * OrdersHistoryMainView; unbind() clears them.
 */
public final class OrdersHistoryMainView_ViewBinding implements Unbinder {
  private OrdersHistoryMainView target;

  public OrdersHistoryMainView_ViewBinding(OrdersHistoryMainView target, View source) {
    this.target = target;

    // Lookups run in this order, so when several ids are missing, the first missing one in this
    // sequence is the one reported.
    target.emptyHistoryTextView = Utils.findRequiredViewAsType(source, R.id.orders_history_view_empty_history, "field 'emptyHistoryTextView'", TextView.class);
    // whiteFlapView is the only untyped lookup; the rest also verify their class.
    target.whiteFlapView = Utils.findRequiredView(source, R.id.orders_history_view_white_flap, "field 'whiteFlapView'");
    target.rootView = Utils.findRequiredViewAsType(source, R.id.orders_history_view_root, "field 'rootView'", ConstraintLayout.class);
    target.waitProgress = Utils.findRequiredViewAsType(source, R.id.orders_history_view_wait_progress, "field 'waitProgress'", ProgressBar.class);
    target.containerFrameLayout = Utils.findRequiredViewAsType(source, R.id.orders_history_view_container, "field 'containerFrameLayout'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryMainView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this.target first means a repeated unbind() throws before touching the fields.
    this.target = null;

    target.emptyHistoryTextView = null;
    target.whiteFlapView = null;
    target.rootView = null;
    target.waitProgress = null;
    target.containerFrameLayout = null;
  }
}
