/*
 * Butter Knife binding for OrdersHistoryActivity: seven views, from the container and top bar to
 * the feedback progress, texts and background, are found in source by id and assigned to the
 * activity. unbind() nulls each of them after dropping its own reference.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Binds the views of R.layout.activity_orders_history into the activity fields of
 * OrdersHistoryActivity; unbind() clears them.
 */
public final class OrdersHistoryActivity_ViewBinding implements Unbinder {
  private OrdersHistoryActivity target;

  public OrdersHistoryActivity_ViewBinding(OrdersHistoryActivity target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container_ActivityOrders, "field 'container'", ViewGroup.class);
    // topBarShadowView and feedbackBackground are fetched untyped, so any View is accepted there;
    // the five other lookups also check the class.
    target.topBarShadowView = Utils.findRequiredView(source, R.id.top_bar_shadow_ActivityOrders, "field 'topBarShadowView'");
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.top_bar_ActivityOrders, "field 'topBarView'", TopBarView.class);
    target.feedbackSendBar = Utils.findRequiredViewAsType(source, R.id.feedback_send_bar_ActivityOrders, "field 'feedbackSendBar'", ProgressBar.class);
    target.feedbackSendTitle = Utils.findRequiredViewAsType(source, R.id.feedback_send_title_ActivityOrders, "field 'feedbackSendTitle'", TextView.class);
    target.feedbackSendMsg = Utils.findRequiredViewAsType(source, R.id.feedback_send_msg_ActivityOrders, "field 'feedbackSendMsg'", TextView.class);
    target.feedbackBackground = Utils.findRequiredView(source, R.id.feedback_bg_ActivityOrders, "field 'feedbackBackground'");
  }

  @Override
  public void unbind() {
    OrdersHistoryActivity target = this.target;
    // Unbinding twice throws, since this.target is already null by then.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.topBarShadowView = null;
    target.topBarView = null;
    target.feedbackSendBar = null;
    target.feedbackSendTitle = null;
    target.feedbackSendMsg = null;
    target.feedbackBackground = null;
  }
}
