/*
 * Butter Knife binding for OrderHistoryRatingView: six rating views (a RatingBar, two TextViews,
 * two ImageViews and a RecyclerView) are resolved from source by id and written to the target, and
 * unbind() releases them.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.orders_history_rating_view into the view fields of
 * OrderHistoryRatingView; unbind() clears them.
 */
public final class OrderHistoryRatingView_ViewBinding implements Unbinder {
  private OrderHistoryRatingView target;

  public OrderHistoryRatingView_ViewBinding(OrderHistoryRatingView target, View source) {
    this.target = target;

    // Every lookup here is typed, so each id must hold the declared class or a subclass of it,
    // otherwise binding throws.
    target.orderRatingBar = Utils.findRequiredViewAsType(source, R.id.order_history_rating_bar, "field 'orderRatingBar'", RatingBar.class);
    target.ratingCommentTextView = Utils.findRequiredViewAsType(source, R.id.order_history_rating_comment, "field 'ratingCommentTextView'", TextView.class);
    target.photosIconImageView = Utils.findRequiredViewAsType(source, R.id.order_history_rating_photos_icon, "field 'photosIconImageView'", ImageView.class);
    target.commentImageView = Utils.findRequiredViewAsType(source, R.id.order_history_rating_comment_icon, "field 'commentImageView'", ImageView.class);
    // Only the reference is stored; the RecyclerView gets no adapter or layout manager here.
    target.photosRecyclerView = Utils.findRequiredViewAsType(source, R.id.order_history_rating_photos, "field 'photosRecyclerView'", RecyclerView.class);
    target.answersTextView = Utils.findRequiredViewAsType(source, R.id.order_history_rating_answers, "field 'answersTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderHistoryRatingView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding forgets the target first, so calling unbind() again throws instead of nulling
    // the fields twice.
    this.target = null;

    target.orderRatingBar = null;
    target.ratingCommentTextView = null;
    target.photosIconImageView = null;
    target.commentImageView = null;
    target.photosRecyclerView = null;
    target.answersTextView = null;
  }
}
