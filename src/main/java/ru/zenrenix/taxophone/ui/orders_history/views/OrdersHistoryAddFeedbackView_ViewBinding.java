/*
 * Finds four child views under a source view and stores them in the fields of an
 * OrdersHistoryAddFeedbackView, and unbind() later nulls those same fields. The constructor must
 * run before the view uses them, and unbind() may run only once, since a second call throws.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.orders_history_add_feedback_view into the view fields of
 * OrdersHistoryAddFeedbackView; unbind() clears them.
 */
public final class OrdersHistoryAddFeedbackView_ViewBinding implements Unbinder {
  private OrdersHistoryAddFeedbackView target;

  public OrdersHistoryAddFeedbackView_ViewBinding(OrdersHistoryAddFeedbackView target, View source) {
    this.target = target;

    // Bound as a plain View, so the clickable area may be any view class. The typed lookups below
    // throw IllegalStateException if the found view is not a TextView or an ImageView.
    target.ratingClickableView = Utils.findRequiredView(source, R.id.order_history_add_feedback_clickable, "field 'ratingClickableView'");
    target.ratingTextView = Utils.findRequiredViewAsType(source, R.id.order_history_add_feedback_text, "field 'ratingTextView'", TextView.class);
    target.ratingIconImageView = Utils.findRequiredViewAsType(source, R.id.order_history_add_feedback_icon, "field 'ratingIconImageView'", ImageView.class);
    target.ratingImageView = Utils.findRequiredViewAsType(source, R.id.order_history_add_feedback_image, "field 'ratingImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryAddFeedbackView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ratingClickableView = null;
    target.ratingTextView = null;
    target.ratingIconImageView = null;
    target.ratingImageView = null;
  }
}
