/*
 * Binds eight fields of an OrdersHistoryTransporterInfoView: a header, driver and partner title
 * and content texts, two dividers and a spacer. unbind() nulls all eight. The constructor fills
 * them top to bottom and throws on the first missing or mistyped id, so in that case the later
 * fields stay unassigned.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.layout_orders_history_transporter_info_view into the view fields of
 * OrdersHistoryTransporterInfoView; unbind() clears them.
 */
public final class OrdersHistoryTransporterInfoView_ViewBinding implements Unbinder {
  private OrdersHistoryTransporterInfoView target;

  public OrdersHistoryTransporterInfoView_ViewBinding(OrdersHistoryTransporterInfoView target, View source) {
    this.target = target;

    target.header = Utils.findRequiredViewAsType(source, R.id.header, "field 'header'", TextView.class);
    // Dividers and the spacer are bound as plain View, so only their ids are checked, not their
    // classes.
    target.driverTopDivider = Utils.findRequiredView(source, R.id.driver_top_divider, "field 'driverTopDivider'");
    // Text fields must be TextView or a subclass under these ids.
    target.driverInfoTitle = Utils.findRequiredViewAsType(source, R.id.driver_info_title, "field 'driverInfoTitle'", TextView.class);
    target.driverInfoContent = Utils.findRequiredViewAsType(source, R.id.driver_info_content, "field 'driverInfoContent'", TextView.class);
    target.driverInfoDivider = Utils.findRequiredView(source, R.id.driver_info_divider, "field 'driverInfoDivider'");
    target.partnerInfoTitle = Utils.findRequiredViewAsType(source, R.id.partner_info_title, "field 'partnerInfoTitle'", TextView.class);
    target.partnerInfoContent = Utils.findRequiredViewAsType(source, R.id.partner_info_content, "field 'partnerInfoContent'", TextView.class);
    target.spaceView = Utils.findRequiredView(source, R.id.space_view, "field 'spaceView'");
  }

  @Override
  public void unbind() {
    OrdersHistoryTransporterInfoView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Set to null before the fields are cleared, so any further unbind() throws at the check
    // above.
    this.target = null;

    target.header = null;
    target.driverTopDivider = null;
    target.driverInfoTitle = null;
    target.driverInfoContent = null;
    target.driverInfoDivider = null;
    target.partnerInfoTitle = null;
    target.partnerInfoContent = null;
    target.spaceView = null;
  }
}
