/*
 * Looks up each view in the inflated source by id and assigns it to the matching package-visible
 * field of OrderControlView. It uses ButterKnife's required-view helpers, which fail when a view
 * is missing or has another type. unbind() drops the target and sets every bound field to null; a
 * second call throws.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_order_status_view into the view fields of OrderControlView;
 * unbind() clears them.
 */
public final class OrderControlView_ViewBinding implements Unbinder {
  /**
   * Non-null while the bindings are live; unbind sets it to null to mark them cleared.
   */
  private OrderControlView target;

  public OrderControlView_ViewBinding(OrderControlView target, View source) {
    this.target = target;

    // The button fields are bound as ConstraintLayout, so their declared types in OrderControlView
    // must accept that class.
    target.root = Utils.findRequiredViewAsType(source, R.id.order_control_view_content_root, "field 'root'", ConstraintLayout.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.order_cancel_button, "field 'cancelButton'", ConstraintLayout.class);
    target.chatButton = Utils.findRequiredViewAsType(source, R.id.order_chat_button, "field 'chatButton'", ConstraintLayout.class);
    target.accelerationButton = Utils.findRequiredViewAsType(source, R.id.order_acceleration_client, "field 'accelerationButton'", ConstraintLayout.class);
    target.clientComingButton = Utils.findRequiredViewAsType(source, R.id.order_acceleration_client_crew, "field 'clientComingButton'", ConstraintLayout.class);
    target.driverCallButton = Utils.findRequiredViewAsType(source, R.id.order_acceleration_client_driver, "field 'driverCallButton'", ConstraintLayout.class);
    target.shareTripButton = Utils.findRequiredViewAsType(source, R.id.order_share_trip, "field 'shareTripButton'", ConstraintLayout.class);
    target.guidelineStart = Utils.findRequiredViewAsType(source, R.id.guideline_start, "field 'guidelineStart'", Guideline.class);
    target.guidelineEnd = Utils.findRequiredViewAsType(source, R.id.guideline_end, "field 'guidelineEnd'", Guideline.class);
    target.statusView = Utils.findRequiredViewAsType(source, R.id.order_status_view, "field 'statusView'", TextView.class);
    // topDivider and flapView are bound as plain View, without a type check.
    target.topDivider = Utils.findRequiredView(source, R.id.top_divider, "field 'topDivider'");
    target.flapView = Utils.findRequiredView(source, R.id.flap_view, "field 'flapView'");
    // The placeholder must be a BottomsPlaceholderView in the layout, or the lookup fails.
    target.placeholder = Utils.findRequiredViewAsType(source, R.id.order_control_view_bottom_placeholder, "field 'placeholder'", BottomsPlaceholderView.class);
    target.msgCount = Utils.findRequiredViewAsType(source, R.id.chat_msg_count, "field 'msgCount'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderControlView target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here, so a binding added in one place needs its
    // line in the other.
    target.root = null;
    target.cancelButton = null;
    target.chatButton = null;
    target.accelerationButton = null;
    target.clientComingButton = null;
    target.driverCallButton = null;
    target.shareTripButton = null;
    target.guidelineStart = null;
    target.guidelineEnd = null;
    target.statusView = null;
    target.topDivider = null;
    target.flapView = null;
    target.placeholder = null;
    target.msgCount = null;
  }
}
