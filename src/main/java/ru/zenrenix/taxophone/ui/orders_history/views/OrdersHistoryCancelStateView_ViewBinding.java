/*
 * Fills the title, reason and divider fields of an OrdersHistoryCancelStateView from a source view
 * and nulls them in unbind(), which works only once per binding.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.orders_history_cancel_state_view into the view fields of
 * OrdersHistoryCancelStateView; unbind() clears them.
 */
public final class OrdersHistoryCancelStateView_ViewBinding implements Unbinder {
  private OrdersHistoryCancelStateView target;

  public OrdersHistoryCancelStateView_ViewBinding(OrdersHistoryCancelStateView target, View source) {
    this.target = target;

    // A missing id throws IllegalStateException quoting the given field text. A layout that lacks
    // any of these three ids therefore fails when it is bound, not later when the field is used.
    target.orderCancelTitleTextView = Utils.findRequiredViewAsType(source, R.id.order_history_cancel_title, "field 'orderCancelTitleTextView'", TextView.class);
    target.orderCancelReasonTextView = Utils.findRequiredViewAsType(source, R.id.order_history_cancel_reason, "field 'orderCancelReasonTextView'", TextView.class);
    target.bottomDivider = Utils.findRequiredView(source, R.id.order_history_cancel_bottom_divider, "field 'bottomDivider'");
  }

  @Override
  public void unbind() {
    OrdersHistoryCancelStateView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so that any repeat call fails the check above.
    this.target = null;

    target.orderCancelTitleTextView = null;
    target.orderCancelReasonTextView = null;
    target.bottomDivider = null;
  }
}
