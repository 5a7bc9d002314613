/*
 * Binds eight feedback-form fields of an OrdersHistoryFeedbackView (the rating bar, comment text
 * and link, the answer and photo lists, and two buttons) and nulls them in unbind(). The
 * constructor throws at the first missing or mistyped id, and unbind() can run only once.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;

/**
 * Binds the views of R.layout.orders_history_feedback_view into the view fields of
 * OrdersHistoryFeedbackView; unbind() clears them.
 */
public final class OrdersHistoryFeedbackView_ViewBinding implements Unbinder {
  private OrdersHistoryFeedbackView target;

  public OrdersHistoryFeedbackView_ViewBinding(OrdersHistoryFeedbackView target, View source) {
    this.target = target;

    target.orderRating = Utils.findRequiredViewAsType(source, R.id.rb_order_rating, "field 'orderRating'", RatingBar.class);
    target.orderRatingComment = Utils.findRequiredViewAsType(source, R.id.tv_order_rating_comment, "field 'orderRatingComment'", TextView.class);
    target.commentLink = Utils.findRequiredViewAsType(source, R.id.fl_send_comment, "field 'commentLink'", LinkToOtherOptionView.class);
    // Both lists are bound only as RecyclerView. No adapter or layout manager is set here, so the
    // view itself must attach them after binding.
    target.choiceRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_answer_choice, "field 'choiceRecyclerView'", RecyclerView.class);
    target.addPhotoTextView = Utils.findRequiredViewAsType(source, R.id.add_photo, "field 'addPhotoTextView'", TextView.class);
    target.selectedPhotosRecycler = Utils.findRequiredViewAsType(source, R.id.selected_files, "field 'selectedPhotosRecycler'", RecyclerView.class);
    target.sendCommentView = Utils.findRequiredViewAsType(source, R.id.btn_send_feedback, "field 'sendCommentView'", Button.class);
    // Bound by R.id.btn_add_driver_to_list but stored as a TextView. The widget under that id
    // therefore only has to be a TextView or a subclass, and Button is one.
    target.universalButtonTextView = Utils.findRequiredViewAsType(source, R.id.btn_add_driver_to_list, "field 'universalButtonTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    OrdersHistoryFeedbackView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears all eight fields that the constructor set.
    target.orderRating = null;
    target.orderRatingComment = null;
    target.commentLink = null;
    target.choiceRecyclerView = null;
    target.addPhotoTextView = null;
    target.selectedPhotosRecycler = null;
    target.sendCommentView = null;
    target.universalButtonTextView = null;
  }
}
